package works.smithvarmint.btsmp1.ble

import java.util.UUID

/**
 * Reads a raw value from a characteristic of the custom service.
 *
 *   [char] is the characteristic to read.
 */
class RawReadOp(
    private val char: UUID,
    private val provisioner: Provisioner,
) {
    suspend operator fun invoke(conn: GattConnection): ByteArray {
        val value = conn.read(Protocol.SERVICE, char)
        // Logged only once the read has returned; the value is passed back unchanged.
        provisioner.log.ok("✓ Read $char → [${value.toHexLog()}] (${value.size} bytes)")
        return value
    }
}
