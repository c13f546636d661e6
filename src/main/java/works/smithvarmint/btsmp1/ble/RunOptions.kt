package works.smithvarmint.btsmp1.ble

/** Per-run behavior toggles. */
data class RunOptions(
    val manualPin: String,
    val tryAltEncodings: Boolean,
)
