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
