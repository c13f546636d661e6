package works.smithvarmint.btsmp1.data

enum class CommitState {
    COMMITTED, FAILED, VERIFIED, UNKNOWN;

    /**
     * FAILED and UNKNOWN need a recommit; COMMITTED and VERIFIED never do.
     */
    val needsRecommit: Boolean get() = this == FAILED || this == UNKNOWN

    companion object {
        // Unrecognised or null names fall back to COMMITTED.
        fun parse(raw: String?): CommitState =
            values().firstOrNull { it.name == raw } ?: COMMITTED
    }
}
