package one.sozv.chatkit.list

import java.lang.ref.WeakReference

/**
 * Control handle plus the list's internal feed state. Pass it to a list view, then drive reloads,
 * focus, args and support-busy through it.
 *
 * Only a weak reference to the currently bound view is held; calls are forwarded to that view.
 */
class SozvConversationListState {
    internal var snapshot: SozvConversationListSnapshot? = null
    internal var lastError: String? = null
    internal var lastLoadedAt: Long = 0L
    internal var pendingFocusId: String? = null
    internal var supportBusy: Boolean = false
    private var boundView: WeakReference<SozvConversationListView>? = null

    // Feed state owned here (not by the view) so it survives view recreation.
    internal var query: String = ""
    internal var filter: SozvConversationFilter = SozvConversationFilter.ALL
    internal var searchRevealed: Boolean = false

    // Closed-accordion state. `closedExpanded` is persisted via `prefs` (or held in memory if none).
    private var expandedInMemory = false
    internal var prefs: SozvConversationListPrefs? = null

    /**
     * Stored prefs take precedence over the in-memory copy whenever prefs is set.
     */
    internal var closedExpanded: Boolean
        get() = prefs?.closedExpanded ?: expandedInMemory
        set(value) {
            // The value is also kept in memory, so it survives prefs later being set to null.
            expandedInMemory = value
            prefs?.closedExpanded = value
        }
    internal var closedItems: List<SozvConversationItem> = emptyList()
    internal var closedFetched: Int = 0
    internal var closedHasMore: Boolean = false
    internal var closedLoading: Boolean = false
    internal var closedError: String? = null
    internal var closedRequested: Boolean = false
    internal var closedLoadedOnce: Boolean = false

    /**
     * closedExpanded is left as it is; only the fetched pages and their status are cleared.
     */
    internal fun resetClosedPages() {
        closedItems = emptyList()
        closedFetched = 0
        closedHasMore = false
        closedLoading = false
        closedError = null
        closedRequested = false
        closedLoadedOnce = false
    }

    internal fun appendClosedPage(items: List<SozvConversationItem>, hasMore: Boolean) {
        // Skips ids already shown and ids repeated within the page. With a, b shown and a page of
        // b, c, the result is a, b, c.
        val seen = closedItems.mapTo(HashSet()) { it.id }
        closedItems = closedItems + items.filter { seen.add(it.id) }
        // Counts raw page sizes, duplicates included. In the example above it grows by 2 while
        // closedItems grows by 1, so it can exceed closedItems.size.
        closedFetched += items.size
        closedHasMore = hasMore
        closedError = null
        closedLoadedOnce = true
    }

    /** The items of the last published snapshot (empty before the first publish). */
    val items: List<SozvConversationItem> get() = snapshot?.items.orEmpty()

    internal fun bind(view: SozvConversationListView) {
        boundView = WeakReference(view)
    }

    // Releases the binding only when the same view unbinds.
    internal fun unbind(view: SozvConversationListView) {
        // Compares by identity, so a stale view unbinding after a newer bind keeps the newer
        // binding.
        if (boundView?.get() === view) {
            boundView = null
        }
    }

    /** Reload the chat list. */
    fun reload() {
        boundView?.get()?.reload()
    }

    /** Focus a conversation in the bound view; the id is also kept as the pending focus. */
    fun focus(itemId: String) {
        // Kept even when no view is bound or the view has been collected.
        pendingFocusId = itemId
        boundView?.get()?.focus(itemId)
    }

    /** Pass new args to the bound view. */
    fun update(args: SozvConversationListArgs) {
        boundView?.get()?.setArgs(args)
    }

    /** Show or hide support activity. */
    fun setSupportBusy(busy: Boolean) {
        // Stored even without a bound view, so the flag is not lost.
        supportBusy = busy
        boundView?.get()?.setSupportBusy(busy)
    }
}
