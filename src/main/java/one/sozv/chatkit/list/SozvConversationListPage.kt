package one.sozv.chatkit.list

/** One page of Closed conversations; [hasMore] tells whether another page can be requested. */
data class SozvConversationListPage(
    val items: List<SozvConversationItem>,
    val hasMore: Boolean,
)
