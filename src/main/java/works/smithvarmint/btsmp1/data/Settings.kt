/*
 * Immutable settings snapshot whose scalar defaults match the fallbacks SettingsStore uses for
 * keys never written.
 */
package works.smithvarmint.btsmp1.data

import works.smithvarmint.btsmp1.ble.Protocol

data class Settings(
  val prefix: String = "",
  val intervalMs: Int = 5000,
  val currentPin: String = Protocol.FACTORY_PIN,
  val newPin: String = "",
  val events: EventConfig = EventConfig(),
)
