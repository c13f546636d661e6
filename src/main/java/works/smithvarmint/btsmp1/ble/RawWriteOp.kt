package works.smithvarmint.btsmp1.ble

import java.util.UUID

/**
 * Writes a raw payload to a characteristic of the custom service.
 *
 *   [value] is the raw byte payload to write.
 *   [commit] if true, commits via the provisioner after writing.
 */
class RawWriteOp(
    private val char: UUID,
    private val value: ByteArray,
    private val provisioner: Provisioner,
    private val commit: Boolean,
) {
    suspend operator fun invoke(conn: GattConnection): Boolean {
        conn.write(Protocol.SERVICE, char, value)
        provisioner.log.ok("✓ Wrote $char ← [${value.toHexLog()}] (${value.size} bytes)")

        // Commit runs only after the write has returned and been logged, on the same connection.
        if (commit) {
            provisioner.commitRaw(conn)
        }
        // Reaching here always yields true; this method never returns false.
        return true
    }
}
