package one.sozv.chatkit.list

/** Delivers the result of fetching one Closed page. */
interface SozvConversationListPageResult {
    /**
     * hasMore tells whether another Closed page can be requested after these items.
     */
    fun success(items: List<SozvConversationItem>, hasMore: Boolean)
    /**
     * The error may be null when no cause is available.
     */
    fun failure(error: Throwable?)
}
