/*
 * Enumerates magnet modes, each carrying a display label and detect/loss flags; BOTH sets both
 * flags and is the default.
 */
package works.smithvarmint.btsmp1.data

enum class MagnetEventMode(val label: String, val detect: Boolean, val loss: Boolean) {
    OFF("Off", false, false),
    PRESENCE("Presence", true, false),
    ABSENCE("Absence", false, true),
    BOTH("Both", true, true);

    companion object {
        val DEFAULT = BOTH
        /**
         * Matching is exact and case-sensitive on the constant name, so "both" or null yields
         * DEFAULT.
         */
        fun parse(token: String?): MagnetEventMode =
            values().firstOrNull { it.name == token } ?: DEFAULT
    }
}
