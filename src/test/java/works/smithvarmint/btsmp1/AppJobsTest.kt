/*
 * Robolectric tests that drive the real screen through the Screen stub and check the jobs that
 * need no sensor. They cover launch with the update check against a local ReleaseServer, settings
 * kept across a new screen, the target preview and Provision gating, and the log export and clear.
 */
package works.smithvarmint.btsmp1

import android.Manifest
import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import works.smithvarmint.btsmp1.data.CommitState
import works.smithvarmint.btsmp1.data.MagnetEventMode
import works.smithvarmint.btsmp1.data.RegistryEntry
import works.smithvarmint.btsmp1.stubs.ReleaseServer
import works.smithvarmint.btsmp1.stubs.Screen
import works.smithvarmint.btsmp1.update.UpdateStatus

/** Start, settings, target and log: the jobs that need no sensor. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    @Test
    fun startOpensTheScreenAsksForBluetoothAndChecksSilently() {
        ReleaseServer(versionCode = 21).use {
            val screen = Screen()
            assertEquals(screen.activity.getString(R.string.app_name), screen.activity.title)
            // The requested permissions match the Android 12 branch of
            // requestBluetoothPermissions, so this holds only on SDK S or later.
            val asked = shadowOf(screen.activity).lastRequestedPermission.requestedPermissions.toList()
            assertTrue(asked.containsAll(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)))
            // The startup check ran without a tap and reports versionCode 21 as available, yet it
            // left the log empty.
            assertTrue(screen.vm.update.value is UpdateStatus.Available)
            assertTrue(screen.vm.logs.value.isEmpty())
        }
    }

    @Test
    fun settingsAreKeptAndBadInputLeavesThemAlone() {
        val first = Screen()
        first.type("Interval ms", "7000")
        first.type("Movement start s", "12")
        first.type("Event burst s", "4")
        first.tap("Presence")
        // Bad input: "fast" must leave the interval at 7000, and the PIN keeps only its digits,
        // cut to six, so "12-34 5678" gives "123456".
        first.type("Interval ms", "fast")
        first.type("Current PIN", "12-34 5678")
        // A new Screen reads back what the first one stored.
        val again = Screen()
        val s = again.vm.settings.value
        assertEquals(7000, s.intervalMs)
        assertEquals("123456", s.currentPin)
        assertEquals(12, s.events.movementStartS)
        assertEquals(4, s.events.burstS)
        assertEquals(MagnetEventMode.PRESENCE, s.events.magnetMode)
        assertTrue(again.text().contains("[Interval ms: 7000]"))
    }

    @Test
    fun targetShowsPreviewRegistryStateAndGatesProvision() {
        val screen = Screen()
        runBlocking {
            // A registry entry with a FAILED commit makes the target PROVISIONED and brings up the
            // recommit warning.
            screen.vm.registry.upsert(RegistryEntry("A1B2C3D4E5F6", "OLD-E5F6", "fw", 1L, "031996", "svw-1", CommitState.FAILED))
        }
        // With an empty prefix, Provision stays disabled even once the MAC is valid.
        screen.type("Name prefix", "")
        screen.type("Target MAC", "a1.b2.c3.d4.e5.f6")
        assertFalse(screen.button("Provision").isEnabled)
        screen.type("Name prefix", " tag ")
        // The prefix is trimmed, upper-cased and joined to the MAC's last four hex digits: " tag "
        // and A1B2C3D4E5F6 give TAG-E5F6.
        assertTrue(screen.text().contains("Name: TAG-E5F6"))
        assertTrue(screen.button("Provision").isEnabled)
        assertTrue(screen.text().contains("State: PROVISIONED — in local registry as OLD-E5F6"))
        assertTrue(screen.text().contains("provision again to recommit"))
        // An unparseable MAC clears the state, so the warning goes too.
        screen.type("Target MAC", "not a mac")
        assertFalse(screen.button("Provision").isEnabled)
        assertFalse(screen.text().contains("recommit"))
    }

    @Test
    fun logExportsHeaderAndLinesThenClears() {
        val screen = Screen()
        // With the adapter off, Identify ends at once with the Bluetooth-off log line.
        shadowOf(screen.adapter).setEnabled(false)
        screen.type("Target MAC", "112233445566")
        screen.tap("Identify")
        screen.tap("Export log")
        val chooser = shadowOf(screen.activity).nextStartedActivity
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared file name carries a date and time: btsmp1-log-, eight digits, a dash, then
        // six digits.
        assertTrue(uri.lastPathSegment!!.matches(Regex("btsmp1-log-\\d{8}-\\d{6}\\.txt")))
        val text = screen.activity.contentResolver.openInputStream(uri)!!.bufferedReader().readText()
        assertTrue(text.startsWith("=== BTS MP1 Provisioner log ==="))
        assertTrue(text.contains("Target MAC: 11:22:33:44:55:66"))
        assertTrue(text.contains("Bluetooth is off — enable it and retry."))
        // Clearing must empty the view model's log, not only the label.
        screen.tap("Clear log")
        assertTrue(screen.vm.logs.value.isEmpty())
    }
}
