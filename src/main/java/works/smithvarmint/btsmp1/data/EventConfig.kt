/*
 * Bundles movement start, movement stop and burst timings with a magnet mode; any omitted value
 * takes its Protocol constant or MagnetEventMode.DEFAULT.
 */
package works.smithvarmint.btsmp1.data

import works.smithvarmint.btsmp1.ble.Protocol

data class EventConfig(
    val movementStartS: Int = Protocol.DEFAULT_MOVEMENT_START_S,
    val movementStopS: Int = Protocol.DEFAULT_MOVEMENT_STOP_S,
    val burstS: Int = Protocol.DEFAULT_EVENT_BURST_S,
    val magnetMode: MagnetEventMode = MagnetEventMode.DEFAULT,
)
