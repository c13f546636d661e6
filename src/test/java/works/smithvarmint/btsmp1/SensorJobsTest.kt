package works.smithvarmint.btsmp1

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import works.smithvarmint.btsmp1.ble.InferredState
import works.smithvarmint.btsmp1.ble.Protocol
import works.smithvarmint.btsmp1.data.CommitState
import works.smithvarmint.btsmp1.stubs.Screen
import works.smithvarmint.btsmp1.stubs.StandInSensor

/** Identify, provision, verify persistence and the debug panel, against stand-in sensors. */
@RunWith(RobolectricTestRunner::class)
class SensorJobsTest {
    /**
     * Reads the registry entry synchronously, and null means the app recorded nothing for that
     * MAC.
     */
    private fun Screen.entry(mac12: String) = runBlocking { vm.registry.get(mac12) }
    /**
     * Fills every field a job validates, and the new PIN 246810 is what the provisioning tests
     * expect the sensor and settings to hold afterwards.
     */
    private fun Screen.target(mac: String, pin: String = Protocol.FACTORY_PIN) {
        type("Name prefix", "tag")
        type("Interval ms", "5000")
        type("Event burst s", "3")
        type("Current PIN", pin)
        type("New PIN", "246810")
        type("Target MAC", mac)
    }
    /**
     * Opens the debug panel first because tap only finds shown views, and Write is hidden until
     * then.
     */
    private fun Screen.rawWrite(prefix8: String, hex: String) {
        tap("Debug")
        type("Characteristic prefix (8 hex)", prefix8)
        type("Hex value", hex)
        tap("Write")
    }

    @Test
    fun identifyShowsInferenceAndPinSlotAndWritesNothing() {
        val screen = Screen()
        val sensor = StandInSensor(screen.adapter, "0A0B0C0D0E01", provisioned = true)
        screen.target("0a:0b:0c:0d:0e:01")
        val identify = screen.button("Identify")
        identify.performClick()
        identify.performClick() // refused while identifying
        screen.settle()
        assertEquals(InferredState.PROVISIONED, screen.vm.inference.value?.state)
        assertTrue(screen.log().contains("✓ The sensor answers to the SVW PIN."))
        // A single Connecting line proves the second click started no second job.
        assertEquals(1, screen.log().count { it.startsWith("Connecting") })
        assertEquals("SVW-0E01", String(sensor.value(Protocol.NAME)))
        assertEquals(null, screen.entry("0A0B0C0D0E01"))

        shadowOf(screen.adapter).setEnabled(false)
        screen.tap("Identify")
        assertEquals("Bluetooth is off — enable it and retry.", screen.log().last())
    }

    @Test
    fun provisionThenVerifyAFactorySensor() {
        val screen = Screen()
        val sensor = StandInSensor(screen.adapter, "0A0B0C0D0E02")
        screen.target("0A0B0C0D0E02")
        screen.tap("Provision")
        assertEquals("DONE — sensor provisioned.", screen.log().last())
        // The name is the prefix in upper case plus the MAC's last four, so tag and 0E02 give
        // TAG-0E02.
        assertEquals("TAG-0E02", String(sensor.value(Protocol.NAME)))
        assertEquals(CommitState.COMMITTED, screen.entry("0A0B0C0D0E02")?.commitState)
        assertEquals("246810", String(sensor.value(Protocol.PASSWORD)))
        // After success the settings' current PIN follows the new PIN, so later jobs authenticate
        // with it.
        assertEquals("246810", screen.vm.settings.value.currentPin)
        assertTrue(screen.shows("Verify persistence"))

        screen.tap("Verify persistence")
        assertEquals("Persistence confirmed — config survived a reboot.", screen.log().last())
        assertEquals(CommitState.VERIFIED, screen.entry("0A0B0C0D0E02")?.commitState)
        assertFalse(screen.shows("Verify persistence"))
    }

    @Test
    fun validationLogsOnlyTheFirstFailure() {
        val screen = Screen()
        screen.target("0A0B0C0D0E03")
        // Both fields are invalid, yet the log must hold exactly the interval message.
        screen.type("Interval ms", "50")
        screen.type("Event burst s", "0")
        screen.tap("Provision")
        assertEquals(listOf("Interval must be 1000–10000 ms."), screen.log())
        // No PIN built into the app is written in place of the operator's.
        screen.type("Interval ms", "5000")
        screen.type("Event burst s", "3")
        screen.type("New PIN", "")
        screen.tap("Provision")
        assertEquals("New PIN must be 6 digits.", screen.log().last())
    }

    @Test
    fun wrongPinFallsBackAndARefusedByteOrderIsRetriedAndLearned() {
        val screen = Screen()
        // This firmware reads commands low byte first and answers the other order with
        // STATUS_BAD_VALUE.
        StandInSensor(screen.adapter, "0A0B0C0D0E04", fw = "MP1 9.9", littleEndian = true)
        screen.target("0A0B0C0D0E04", pin = "999999")
        screen.tap("Provision")
        val log = screen.log()
        assertTrue(log.contains("✗ operator PIN refused — lockout counter 1."))
        assertTrue(log.contains("✓ Authenticated with the factory PIN."))
        assertTrue(log.contains("Commit refused in big-endian byte order (bad value)."))
        assertEquals("DONE — sensor provisioned.", log.last())
        // The accepted order is remembered per firmware revision string.
        assertEquals(true, runBlocking { screen.vm.registry.commandOrderLittle("MP1 9.9") })
    }

    @Test
    fun theLockoutCounterStopsOtherSlotsThenAborts() {
        val screen = Screen()
        StandInSensor(screen.adapter, "0A0B0C0D0E08")
        screen.target("0A0B0C0D0E08")
        screen.rawWrite("e61c0008", "353535353535") // the sensor's PIN becomes 555555
        screen.type("Current PIN", "999999")
        // Each tap tries the operator and factory PINs, both wrong, so the counter climbs to 2, 4
        // and 6. The failures persist across connections because accept resets only the login.
        repeat(3) { screen.tap("Provision") } // two refusals each
        assertEquals("✗ No PIN was accepted.", screen.log()[screen.log().size - 3])
        screen.tap("Provision")
        // The fourth tap is refused once more, which reaches 7, and it stops there.
        assertTrue(screen.log().contains("✗ Lockout counter at 7 — no other PIN slots are tried."))
        screen.tap("Provision")
        // At 7 the fifth tap aborts without trying any PIN.
        assertTrue(screen.log().contains("✗ Lockout counter at 7 of 10 — aborting before the sensor locks."))
        assertFalse(screen.log().any { it.startsWith("Authenticating") })
    }

    @Test
    fun aDroppedCommitLeavesTheStateUnknownAndAsksForARecommit() {
        val screen = Screen()
        StandInSensor(screen.adapter, "0A0B0C0D0E05").dropNextCommit = true
        screen.target("0A0B0C0D0E05")
        screen.tap("Provision")
        assertEquals("Provisioning did not complete cleanly.", screen.log().last())
        assertEquals(CommitState.UNKNOWN, screen.entry("0A0B0C0D0E05")?.commitState)
        assertTrue(screen.text().contains("provision again to recommit"))
        assertFalse(screen.shows("Verify persistence"))
    }

    @Test
    fun aMismatchAfterTheRebootKeepsTheVerifyTarget() {
        val screen = Screen()
        StandInSensor(screen.adapter, "0A0B0C0D0E06")
        screen.target("0A0B0C0D0E06")
        screen.tap("Provision")
        // An uncommitted raw write makes the running config differ from what was provisioned.
        screen.rawWrite("e61c0002", "E803")
        screen.tap("Verify persistence")
        assertTrue(screen.log().any { it.startsWith("✗ Not persisted: interval 5000 ms") })
        assertEquals("Persistence NOT confirmed — see log above.", screen.log().last())
        assertTrue(screen.shows("Verify persistence"))
    }

    @Test
    fun debugPanelDiscoversReadsAndWritesAndRejectsBadInput() {
        val screen = Screen()
        val sensor = StandInSensor(screen.adapter, "0A0B0C0D0E07")
        screen.target("0A0B0C0D0E07")
        // Discover is hidden until the debug panel opens.
        assertFalse(screen.shows("Discover"))
        screen.tap("Debug")
        screen.tap("Discover")
        assertEquals(10, screen.vm.discovered.value.size)
        screen.type("Characteristic prefix (8 hex)", "E61C0014")
        screen.tap("Read")
        // Movement stop starts at 5, stored low byte first as 05 00.
        assertEquals("0500", screen.vm.rawResult.value)
        screen.type("Hex value", "0700")
        // Turning Commit on is what makes this write end in the committed-to-flash line.
        screen.tap("Commit")
        screen.tap("Write")
        assertEquals(listOf<Byte>(7, 0), sensor.value(Protocol.MOVEMENT_STOP).toList())
        assertTrue(screen.log().contains("✓ Committed to flash."))

        screen.type("Hex value", "123")
        screen.tap("Write")
        assertEquals("Value must be an even number of hex digits, e.g. 0010.", screen.log().last())
        screen.type("Characteristic prefix (8 hex)", "e61c")
        screen.tap("Read")
        assertEquals("Enter an 8-hex characteristic prefix, e.g. e61c0013.", screen.log().last())
    }
}
