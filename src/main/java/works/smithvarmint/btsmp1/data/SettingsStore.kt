/*
 * Persists settings in a Preferences DataStore named "settings" and exposes them as a Flow of
 * Settings. Each setter writes one key through put, and the flow rebuilds a whole Settings from
 * the stored preferences, using defaults for missing keys.
 */
package works.smithvarmint.btsmp1.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import works.smithvarmint.btsmp1.ble.Protocol

/**
 * The delegate yields one shared DataStore per process for this file, which DataStore requires.
 */
private val Context.dataStore by preferencesDataStore(name = "settings")

class SettingsStore(private val context: Context) {
  // Key names identify saved values; renaming one makes old values read back as defaults.
  private companion object {
    val PREFIX = stringPreferencesKey("prefix")
    val INTERVAL = intPreferencesKey("interval_ms")
    val PIN = stringPreferencesKey("current_pin")
    val NEW_PIN = stringPreferencesKey("new_pin")
    val MOVE_START = intPreferencesKey("event_movement_start_s")
    val MOVE_STOP = intPreferencesKey("event_movement_stop_s")
    val EVENT_BURST = intPreferencesKey("event_adv_burst_s")
    val MAGNET_MODE = stringPreferencesKey("event_magnet_mode")
  }

  // Missing event fields take a fresh EventConfig()'s values, while the magnet mode string goes to
  // MagnetEventMode.parse even when absent.
  val flow: Flow<Settings> = context.dataStore.data.map { p ->
    Settings(
      prefix = p[PREFIX] ?: "",
      intervalMs = p[INTERVAL] ?: 5000,
      currentPin = p[PIN] ?: Protocol.FACTORY_PIN,
      newPin = p[NEW_PIN] ?: "",
      events = EventConfig(
        movementStartS = p[MOVE_START] ?: EventConfig().movementStartS,
        movementStopS = p[MOVE_STOP] ?: EventConfig().movementStopS,
        burstS = p[EVENT_BURST] ?: EventConfig().burstS,
        magnetMode = MagnetEventMode.parse(p[MAGNET_MODE]),
      ),
    )
  }

  /** Stores at most the first 7 characters of the prefix. */
  suspend fun setPrefix(value: String) = put(PREFIX, value.take(7))
  // Not range-checked, so zero or negative values are stored as given.
  suspend fun setInterval(value: Int) = put(INTERVAL, value)
  suspend fun setCurrentPin(value: String) = put(PIN, value)
  suspend fun setNewPin(value: String) = put(NEW_PIN, value)
  suspend fun setMovementStart(value: Int) = put(MOVE_START, value)
  suspend fun setMovementStop(value: Int) = put(MOVE_STOP, value)
  suspend fun setEventBurst(value: Int) = put(EVENT_BURST, value)
  // Saved by enum name, so renaming a constant changes what parse later receives.
  suspend fun setMagnetMode(value: MagnetEventMode) = put(MAGNET_MODE, value.name)

  // Each call is its own edit transaction, so setters called back to back make separate writes.
  private suspend fun <T> put(key: Preferences.Key<T>, value: T) {
    context.dataStore.edit { it[key] = value }
  }
}
