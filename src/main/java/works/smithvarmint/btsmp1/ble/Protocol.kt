package works.smithvarmint.btsmp1.ble

import java.util.Locale
import java.util.UUID

/** BTSMP1 GATT protocol constants. */
object Protocol {
    // 128-bit UUID suffix shared by the custom service/characteristics:
    //   e61c0000-7df2-4d4e-8e6d-c611745b92e9  (service)
    private fun uuid(prefix: String) =
        UUID.fromString("$prefix-7df2-4d4e-8e6d-c611745b92e9")

    val SERVICE: UUID = uuid("e61c0000")
    val PROTOCOL_TYPE: UUID = uuid("e61c0001")
    val ADV_INTERVAL: UUID = uuid("e61c0002")
    val COMMAND: UUID = uuid("e61c0007")
    val PASSWORD: UUID = uuid("e61c0008")
    val LOCKOUT: UUID = uuid("e61c0019")
    val NAME: UUID = uuid("e61c0016")
    val SENSOR_BITMASK: UUID = uuid("e61c0021")
    val MOVEMENT_START: UUID = uuid("e61c0013")
    val MOVEMENT_STOP: UUID = uuid("e61c0014")
    val EVENT_ADV_BURST: UUID = uuid("e61c0022")

    /**
     * Standard Bluetooth base UUID: 0x180A is the Device Information service, 0x2A26 its Firmware
     * Revision String characteristic.
     */
    val DIS: UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb")
    val FW_REVISION: UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb")
    /**
     * Built on neither the Bluetooth base UUID nor the custom suffix above.
     */
    val MAC: UUID = UUID.fromString("652143dc-dec6-4fb1-bd46-3e919d2410a6")

    // Timing ranges
    val INTERVAL_RANGE = 1000..10000
    val MOVEMENT_DELAY_RANGE = 0..300
    /**
     * Starts at 1, so unlike movement delays a zero burst falls outside the range.
     */
    val EVENT_BURST_RANGE = 1..300

    /** Lockout limit for failed authentication attempts. */
    const val LOCKOUT_MAX = 10

    /** After this many failures in the provisioning flow, abort before hitting the lockout limit. */
    const val LOCKOUT_ABORT_AT = 7

    /**
     * Limit for failures when trying other PIN slots (operator/SVW/factory).
     * Separate from [LOCKOUT_ABORT_AT].
     */
    const val LOCKOUT_TRY_OTHER_MAX = 6

    const val CMD_DEFAULT_LITTLE = false

    // Commands written to the COMMAND characteristic
    const val CMD_INSTANT_RESET = 18       // instant reset
    const val CMD_WRITE_FLASH = 16         // save current settings to non-volatile memory

    const val STATUS_BAD_VALUE = 32        // 0x20 — bad value

    // Sensor bitmask values
    const val SENSOR_ALL = 0x0F            // enable all sensors

    // Event Advertiser burst defaults
    const val DEFAULT_EVENT_BURST_S = 3
    const val EVENT_BURST_WARN_S = 10

    // Movement timing defaults
    const val DEFAULT_MOVEMENT_START_S = 0
    const val DEFAULT_MOVEMENT_STOP_S = 5

    /** PROTOCOL_TYPE value when the sensor is eye-sensor-only. */
    const val PROTO_EYE_SENSOR_ONLY = 2

    // Factory default PIN.
    const val FACTORY_PIN = "123456"

    /** SVW PIN. */
    const val SVW_PIN = "031996"
    /** SVW PIN generation tag. */
    const val PIN_GENERATION_SVW = "svw-1"

    /** Masked PIN placeholder for UI display. */
    const val PIN_MASK = "******"

    /**
     * Builds the custom characteristic UUID from an 8-hex-digit prefix
     * (optionally starting with 0x). Null if the prefix is malformed.
     */
    fun customCharOrNull(prefix8: String): UUID? {
        val p = prefix8.trim().removePrefix("0x").removePrefix("0X")
        // Exactly eight hex digits fill the first UUID group; "0xE61C0007" becomes the COMMAND
        // UUID.
        if (p.length != 8) return null
        if (!p.all { c -> c in "0123456789abcdefABCDEF" }) return null
        // UUID.fromString accepts either case; lowering keeps the built string in the same form as
        // the constants above.
        return uuid(p.lowercase(Locale.ROOT))
    }

    /**
     * Short slot label for a PIN.
     */
    fun pinSlot(pin: String): String = when (pin) {
        // Exact match only; anything else, such as a PIN with surrounding spaces, counts as
        // operator.
        SVW_PIN -> "SVW PIN"
        FACTORY_PIN -> "factory PIN"
        else -> "operator PIN"
    }
}
