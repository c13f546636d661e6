package works.smithvarmint.btsmp1.ble

import java.util.UUID

/** A discovered characteristic and its GATT property bits. */
data class CharInfo(val uuid: UUID, val properties: Int)

/** A failed GATT step; [status] is the stack's status code when there is one. */
class GattException(message: String, val status: Int? = null) : Exception(message)

/** State of a sensor as inferred from the registry and its advertising. */
enum class InferredState { PROVISIONED, FACTORY, UNKNOWN }

/** Spaced upper-case hex for the log, e.g. "0A 1B". */
fun ByteArray.toHexLog(): String = joinToString(" ") { "%02X".format(it) }

/** Unspaced upper-case hex, e.g. "0A1B". */
fun ByteArray.toHexCompact(): String = joinToString("") { "%02X".format(it) }

/** Bytes of an even-length hex string; null for anything else. */
fun String.parseHex(): ByteArray? {
    val s = trim()
    if (s.isEmpty() || s.length % 2 != 0 || !s.all { it in "0123456789abcdefABCDEF" }) return null
    return s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
