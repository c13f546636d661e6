/*
 * Sorts a device into provisioned, factory or unknown by checking three signals in a fixed order:
 * a local registry name, then the trimmed advertised name, then Eddystone advertising. The first
 * match wins, and the result says why.
 */
package works.smithvarmint.btsmp1.ble

object StateInferer {
    private const val FACTORY_PREFIX = "MP1_"
    /**
     * Upper-case letters or digits (1–7), a hyphen, then four upper-case hex digits: "AB12-0F3C"
     * matches, while "ab-0f3c" and "ABCDEFGH-0F3C" do not.
     */
    private val PROVISIONED_NAME = Regex("^[A-Z0-9]{1,7}-[0-9A-F]{4}$")

    fun infer(
        registryName: String?,
        advertisedName: String?,
        eddystone: Boolean,
    ): StateInference {
        // The local registry takes precedence over whatever is advertised.
        if (registryName != null) {
            return StateInference(InferredState.PROVISIONED, "in local registry as $registryName")
        }
        // A null or whitespace-only name becomes empty and is reported as not seen advertising.
        val adv = advertisedName?.trim().orEmpty()
        when {
            adv.isNotEmpty() && PROVISIONED_NAME.matches(adv) ->
                return StateInference(InferredState.PROVISIONED, "advertised name \"$adv\" matches SVW scheme")
            adv.isNotEmpty() && adv.startsWith(FACTORY_PREFIX) ->
                return StateInference(InferredState.FACTORY, "advertised name \"$adv\" is factory (MP1_…)")
            // Eddystone decides only when the name matched neither scheme.
            eddystone ->
                return StateInference(InferredState.FACTORY, "advertises Eddystone (factory shape)")
            else ->
                return StateInference(
                    InferredState.UNKNOWN,
                    if (adv.isEmpty()) "not seen advertising" else "advertised name \"$adv\" unrecognized",
                )
        }
    }
}
