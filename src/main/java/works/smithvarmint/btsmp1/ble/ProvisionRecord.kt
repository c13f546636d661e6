package works.smithvarmint.btsmp1.ble

import works.smithvarmint.btsmp1.data.CommitState

/**
 * Immutable snapshot of what was stored for a provisioned sensor,
 * together with its commit state.
 */
data class ProvisionRecord(
    val name: String,
    val fw: String,
    val pin: String,
    val pinGeneration: String,
    val commitState: CommitState,
)
