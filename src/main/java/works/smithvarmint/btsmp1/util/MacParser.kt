package works.smithvarmint.btsmp1.util

/*
 * MAC parsing & display. Android-free (JVM-testable).
 *
 * The canonical form is 12 uppercase hex chars, no separators. The parser is
 * tolerant of ':', '-', '.' or no separators, any case.
 */
object MacParser {
    /**
     * Separators may be mixed, e.g. "aa:bb-cc.dd:ee:ff". A longer unbroken hex run matches on its
     * first 12 characters.
     */
    private val MAC_RE = Regex("([0-9a-fA-F]{2}[:\\-.]){5}[0-9a-fA-F]{2}|[0-9a-fA-F]{12}")
    private val SEP_RE = Regex("[:.\\-]")

    /** Extract a MAC from anywhere in a name/scan payload, normalized to bare 12-hex uppercase. */
    fun parse(text: String?): String? {
        // Null input is treated as empty text and returns null.
        val m = MAC_RE.find(text.orEmpty()) ?: return null
        val hex = SEP_RE.replace(m.value, "").uppercase()
        return if (hex.length == 12) hex else null
    }

    /** Colon-separated display form "AA:BB:CC:DD:EE:FF" from a bare 12-hex MAC. */
    fun toColon(hex12: String): String = hex12.chunked(2).joinToString(":")

    /** Last four hex chars. */
    fun last4(hex12: String): String = hex12.takeLast(4)
}
