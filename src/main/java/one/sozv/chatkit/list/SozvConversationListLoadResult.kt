package one.sozv.chatkit.list

/** Delivers the result of loading the list, on the main thread. */
interface SozvConversationListLoadResult {
    fun success(snapshot: SozvConversationListSnapshot)
    /**
     * The error may be null when no cause is available.
     */
    fun failure(error: Throwable?)
}
