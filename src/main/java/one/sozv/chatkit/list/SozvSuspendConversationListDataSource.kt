package one.sozv.chatkit.list

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Adapter for coroutine-based clients.
 * Extend this class and implement [loadSnapshot], or override [loadClosedPage] for paged closed chats.
 */
abstract class SozvSuspendConversationListDataSource : SozvConversationListDataSource {

    /** Scope, в котором запускаются загрузки. */
    private val scope by lazy {
        // SupervisorJob keeps one failed load from cancelling the others. Main.immediate starts
        // loads on the main thread, so result callbacks run there.
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    }

    abstract suspend fun loadSnapshot(): SozvConversationListSnapshot

    /**
     * Override to implement closed-chat pagination.
     * Default returns an empty page with `hasMore = false`.
     */
    open suspend fun loadClosedPage(offset: Int, limit: Int): SozvConversationListPage =
        SozvConversationListPage(emptyList(), hasMore = false)

    /**
     * offset and limit are passed to loadClosedPage unchanged.
     */
    override fun loadClosed(offset: Int, limit: Int, result: SozvConversationListPageResult) {
        scope.launch {
            try {
                val page = loadClosedPage(offset, limit)
                result.success(page.items, page.hasMore)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                result.failure(e)
            }
        }
    }

    override fun load(result: SozvConversationListLoadResult) {
        scope.launch {
            try {
                val snapshot = loadSnapshot()
                result.success(snapshot)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                result.failure(e)
            }
        }
    }
}
