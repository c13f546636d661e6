package works.smithvarmint.btsmp1.ble

import works.smithvarmint.btsmp1.data.EventConfig
import works.smithvarmint.btsmp1.util.MacParser

/** What the user entered on the provision card. */
data class ProvisionTarget(
    val mac12: String,         // normalized 12 hex chars, no separators
    val prefix: String,        // user's device-name prefix
    val intervalMs: Int,       // advertising interval to program (1000..10000)
    val currentPin: String,      // current PIN for this sensor
    val events: EventConfig = EventConfig(),
    /** PIN to set on the sensor, chosen by the operator; the app holds no default. */
    val newPin: String,
) {
    /**
     * Exact Bluetooth advertised name to write: `<PREFIX>-<last4>`.
     */
    val deviceName: String
        get() = "${prefix.trim().uppercase()}-${MacParser.last4(mac12)}"
}
