package works.smithvarmint.btsmp1.data

/**
 * With no arguments: movement start 0, stop 5, burst 3, magnet mode BOTH.
 */
data class EventConfig(
    val movementStartS: Int = 0,
    val movementStopS: Int = 5,
    val burstS: Int = 3,
    val magnetMode: MagnetEventMode = MagnetEventMode.DEFAULT,
)
