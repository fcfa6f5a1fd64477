package one.sozv.chatkit.list

/**
 * A complete, immutable state for the list: the rows plus the support pick.
 */
data class SozvConversationListSnapshot @JvmOverloads constructor(
    /** The pinned support thread, or null to omit it. */
    val support: SozvSupportRow?,
    /** Conversations in display order. */
    val items: List<SozvConversationItem>,
    /** Total Closed conversations, or null if unknown. */
    val closedCount: Int? = null,
) {
    /**
     * Goes through the builder, so items are copied and a negative closedCount becomes null.
     */
    fun newBuilder(): Builder = Builder().support(support).items(items).closedCount(closedCount)

    /** Java-friendly builder — call `.build()` to get the snapshot. */
    class Builder {
        private var support: SozvSupportRow? = null
        private var items: List<SozvConversationItem> = emptyList()
        private var closedCount: Int? = null

        fun support(value: SozvSupportRow?) = apply { support = value }
        // Copies the list so later changes to the caller's list cannot alter the snapshot; null
        // becomes empty.
        fun items(value: List<SozvConversationItem>?) = apply { items = value.orEmpty().toList() }
        // Negative counts are treated as unknown.
        fun closedCount(value: Int?) = apply { closedCount = value?.takeIf { it >= 0 } }

        // Only the builder normalizes values; the constructor stores closedCount as given.
        fun build(): SozvConversationListSnapshot =
            SozvConversationListSnapshot(
                support = support,
                items = items,
                closedCount = closedCount,
            )
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
