package works.smithvarmint.btsmp1.data

/**
 * These defaults must match the fallbacks SettingsStore.flow uses for unset keys.
 */
data class Settings(
  val prefix: String = "",
  val intervalMs: Int = 5000,
  val currentPin: String = "123456",
  val newPin: String = "",
  val events: EventConfig = EventConfig(),
)
