package works.smithvarmint.btsmp1.ble

/** State-inference result, carrying a human-readable "why". */
data class StateInference(
    val state: InferredState,
    val detail: String,
) {
    /**
     * True only for a provisioned (SVW) device; FACTORY and UNKNOWN both count as factory.
     */
    val primaryIsSvw: Boolean get() = state == InferredState.PROVISIONED
}

/** PIN-candidate priority: SVW (provisioned) first, factory first otherwise; manual PIN rides first. At most two. */
fun pinCandidates(
    primaryIsSvw: Boolean,
    manualPin: String,
): List<String> {
    val base =
        if (primaryIsSvw) {
            listOf(Protocol.SVW_PIN, Protocol.FACTORY_PIN)
        } else {
            listOf(Protocol.FACTORY_PIN, Protocol.SVW_PIN)
        }
    val withManual =
        if (manualPin.isNotBlank() && manualPin !in base) {
            listOf(manualPin) + base
        } else {
            base
        }
    // A manual PIN not already listed pushes out the second default; manual "111111" on SVW gives
    // [111111, 031996].
    return withManual.distinct().take(2)
}
