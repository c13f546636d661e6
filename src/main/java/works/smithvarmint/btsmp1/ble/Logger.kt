package works.smithvarmint.btsmp1.ble

/** Severity of a log line. */
enum class LogLevel { INFO, OK, WARN, ERR }

/** One log line with its wall-clock time. */
data class LogLine(val text: String, val level: LogLevel, val epochMs: Long)

/** Sink for the provisioning log. */
fun interface Logger {
    fun log(text: String, level: LogLevel)
    fun info(text: String) = log(text, LogLevel.INFO)
    fun ok(text: String) = log(text, LogLevel.OK)
    fun warn(text: String) = log(text, LogLevel.WARN)
    fun err(text: String) = log(text, LogLevel.ERR)
}
