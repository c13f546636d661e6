/*
 * Plain JUnit checks, with no Robolectric runner, of the app's pure helpers: MAC parsing, PIN
 * order, state inference, encodings, update JSON, commit states and the log export. Each compares
 * exact outputs, so changing a message, an order or a default breaks them.
 */
package works.smithvarmint.btsmp1

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import works.smithvarmint.btsmp1.ble.InferredState
import works.smithvarmint.btsmp1.ble.PinEncoding
import works.smithvarmint.btsmp1.ble.Protocol
import works.smithvarmint.btsmp1.ble.StateInferer
import works.smithvarmint.btsmp1.ble.parseHex
import works.smithvarmint.btsmp1.ble.pinCandidates
import works.smithvarmint.btsmp1.ble.toHexCompact
import works.smithvarmint.btsmp1.data.CommitState
import works.smithvarmint.btsmp1.update.DEFAULT_APK_URL
import works.smithvarmint.btsmp1.update.parseVersionJson
import works.smithvarmint.btsmp1.util.MacParser
import works.smithvarmint.btsmp1.util.buildLogExport

/** The rules that the jobs rest on, without Android. */
class RulesTest {
    @Test
    fun macsParseInAnySeparatorForm() {
        // Mixed separators and lower case fold to twelve upper-case hex digits, while five bytes
        // give null.
        assertEquals("AABBCCDDEEFF", MacParser.parse("aa:bb-cc.dd:ee:ff"))
        assertEquals("AABBCCDDEEFF", MacParser.parse("MP1 aabbccddeeff"))
        assertNull(MacParser.parse("aa:bb:cc:dd:ee"))
        assertEquals("AA:BB:CC:DD:EE:FF", MacParser.toColon("AABBCCDDEEFF"))
    }

    @Test
    fun pinCandidatesFollowTheInferredStateAndTheManualPin() {
        // A non-empty manual PIN leads, and with none the flag alone decides which fixed PIN comes
        // first.
        assertEquals(listOf("123456", "031996"), pinCandidates(false, "123456"))
        assertEquals(listOf("031996", "123456"), pinCandidates(true, ""))
        assertEquals(listOf("111111", "031996"), pinCandidates(true, "111111"))
        assertEquals("operator PIN", Protocol.pinSlot("111111"))
    }

    @Test
    fun inferencePrefersTheRegistryThenTheNameThenEddystone() {
        assertEquals(InferredState.PROVISIONED, StateInferer.infer("TAG-0001", "MP1_0001", true).state)
        assertEquals(InferredState.PROVISIONED, StateInferer.infer(null, "AB12-09F3", true).state)
        assertEquals(InferredState.FACTORY, StateInferer.infer(null, "MP1_09F3", false).state)
        // Lower case breaks the name match, so the same name no longer counts as provisioned.
        assertEquals(InferredState.FACTORY, StateInferer.infer(null, "ab12-09f3", true).state)
        assertEquals(InferredState.UNKNOWN, StateInferer.infer(null, " ", false).state)
    }

    @Test
    fun pinEncodingsAndHex() {
        // BCD packs two digits per byte and pads to six bytes, so 123456 becomes 12 34 56 00 00
        // 00.
        assertArrayEquals(byteArrayOf(0x12, 0x34, 0x56, 0, 0, 0), PinEncoding.BCD.encode("123456"))
        assertArrayEquals(byteArrayOf(1, 2, 3), PinEncoding.RAW_DIGITS.encode("123"))
        assertEquals("00FF10", "00ff10".parseHex()!!.toHexCompact())
        // Odd length and non-hex characters give null rather than throwing.
        assertNull("123".parseHex())
        assertNull("zz".parseHex())
        assertEquals(Protocol.COMMAND, Protocol.customCharOrNull("0xE61C0007"))
        assertNull(Protocol.customCharOrNull("e61c007"))
    }

    @Test
    fun versionJsonAndCommitStates() {
        // Only versionCode is required, and the name defaults to 1.<code>.
        val v = parseVersionJson("""{"versionCode": 7}""")!!
        assertEquals("1.7", v.versionName)
        assertEquals(DEFAULT_APK_URL, v.apkUrl)
        assertNull(parseVersionJson("""{"versionName": "x"}"""))
        assertNull(parseVersionJson("not json"))
        // An unrecognised stored name falls back to COMMITTED.
        assertEquals(CommitState.COMMITTED, CommitState.parse("bogus"))
        assertEquals(listOf(false, true, false, true), CommitState.values().map { it.needsRecommit })
    }

    @Test
    fun anEmptyLogExportsItsHeaderAndAMarker() {
        // An empty log still exports the title, one key: value line per pair, a dash rule and a
        // marker.
        val text = buildLogExport(listOf("Target MAC" to "—"), emptyList())
        assertEquals("=== BTS MP1 Provisioner log ===\nTarget MAC: —\n--------------------------------\n(log empty)\n", text)
    }
}
