/*
 * Immutable record of one registry entry; commitState defaults to COMMITTED when not given.
 */
package works.smithvarmint.btsmp1.data

data class RegistryEntry(
  val mac12: String,
  val name: String,
  val fw: String,
  val epochMs: Long,
  val pin: String,
  val pinGeneration: String,
  val commitState: CommitState = CommitState.COMMITTED,
)
