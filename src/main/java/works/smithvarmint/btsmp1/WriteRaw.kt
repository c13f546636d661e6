package works.smithvarmint.btsmp1

import java.util.UUID

import works.smithvarmint.btsmp1.ble.ProvisionTarget
import works.smithvarmint.btsmp1.ble.Provisioner

/** Writes raw bytes to one characteristic of the target. */
suspend fun writeRaw(
    provisioner: Provisioner,
    target: ProvisionTarget,
    characteristic: UUID,
    bytes: ByteArray,
    commit: Boolean,
) = provisioner.rawWrite(target, characteristic, bytes, commit)
