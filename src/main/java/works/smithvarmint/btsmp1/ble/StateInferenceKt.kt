@file:JvmName("StateInferenceKt")

package works.smithvarmint.btsmp1.ble

/** PIN-candidate priority: SVW (provisioned) first, factory first otherwise; manual PIN rides first. At most two. */
fun pinCandidates(
    primaryIsSvw: Boolean,
    manualPin: String,
): List<String> {
    val base =
        if (primaryIsSvw) {
            listOf("031996", "123456")
        } else {
            listOf("123456", "031996")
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
