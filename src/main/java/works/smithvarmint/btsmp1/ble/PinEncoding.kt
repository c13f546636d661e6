/*
 * Turns a PIN string into bytes in one of three layouts, each constant overriding encode, with
 * label as display text.
 */
package works.smithvarmint.btsmp1.ble

/**
 * Byte encodings for a PIN string.
 */
enum class PinEncoding(val label: String) {
    ASCII("ASCII digits") {
        override fun encode(pin: String) = pin.toByteArray(Charsets.US_ASCII)
    },
    RAW_DIGITS("raw digit bytes") {
        override fun encode(pin: String) =
            pin.map { (it - '0').toByte() }.toByteArray()
    },
    BCD("BCD packed, zero-padded") {
        override fun encode(pin: String): ByteArray {
            val out = ByteArray(BCD_LEN)
            var i = 0
            var o = 0
            // Packs two digits per byte, high nibble first: "123456" gives 0x12 0x34 0x56 then
            // three zero bytes; an odd last digit and digits past twelve are dropped.
            while (i + 1 < pin.length && o < out.size) {
                val hi = pin[i] - '0'
                val lo = pin[i + 1] - '0'
                out[o++] = ((hi shl 4) or lo).toByte()
                i += 2
            }
            return out
        }
    };

    abstract fun encode(pin: String): ByteArray

    private companion object {
        const val BCD_LEN = 6
    }
}
