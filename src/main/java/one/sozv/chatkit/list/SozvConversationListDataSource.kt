package one.sozv.chatkit.list

/**
 * Where the list view gets its rows. Both calls answer asynchronously through their result, on the
 * main thread ([SozvSuspendConversationListDataSource] does this for coroutine-based clients).
 */
interface SozvConversationListDataSource {
    /** The active conversations and the support pick. */
    fun load(result: SozvConversationListLoadResult)

    /** Closed conversations from [offset], at most [limit] of them. */
    fun loadClosed(offset: Int, limit: Int, result: SozvConversationListPageResult)
}
