/*
 * Shows a list of snippets as a vertical stack of SozvSnippetView children and keeps views across
 * calls by key. setSnippets builds a key per snippet and a Bound record of everything that affects
 * drawing. It reuses the view stored under that key and only swaps the listener when the record is
 * unchanged. It then removes stale views and reorders children to match the list.
 */
package one.sozv.chatkit

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout

/** A keyed vertical container that rebinds its snippets in place: each
 * snippet keeps its view across calls, and a view whose content is unchanged
 * only gets the new action listener. */
class SozvSnippetListView(context: Context) : LinearLayout(context) {

    /**
     * Equality of this record decides whether a reused view needs a full bind; payloads are
     * stripped from the snippet and compared as their toString text instead.
     */
    private data class Bound(
        val snippet: SozvSnippet,
        val payloads: List<String?>,
        val accent: Int,
        val onAccent: Int,
        val full: Boolean,
        val opensDetail: Boolean,
        val compact: Boolean,
        val dark: Boolean?,
    )

    /**
     * Insertion order follows the last list given, and each entry pairs a view with the record it
     * was last drawn from.
     */
    private val byKey = LinkedHashMap<String, Pair<SozvSnippetView, Bound>>()

    init {
        orientation = VERTICAL
    }

    var isDarkTheme: Boolean? = null

    @JvmOverloads
    fun setSnippets(
        snippets: List<SozvSnippet>,
        accent: Int = SozvSnippetView.DEFAULT_ACCENT,
        onAccent: Int = 0xFFFFFFFF.toInt(),
        full: Boolean = true,
        opensDetail: Boolean = true,
        compact: Boolean = false,
        onAction: SozvSnippetActionListener? = null,
    ) {
        // repeated ids get a "#n" suffix so every snippet has its own key
        val seen = HashMap<String, Int>()
        val keys = snippets.map { snippet ->
            val n = seen.merge(snippet.id, 1, Int::plus) ?: 1
            if (n == 1) snippet.id else "${snippet.id}#$n"
        }

        // Entries reused below are removed from this copy, so whatever remains belongs to snippets
        // that are gone.
        val prior = HashMap(byKey)
        byKey.clear()
        val views = snippets.mapIndexed { index, snippet ->
            val key = keys[index]
            val bound = Bound(
                snippet = snippet.copy(actions = snippet.actions.map { it.copy(payload = null) }),
                payloads = snippet.actions.map { it.payload?.toString() },
                accent = accent,
                onAccent = onAccent,
                full = full,
                opensDetail = opensDetail,
                compact = compact,
                dark = isDarkTheme,
            )
            val entry = prior.remove(key)
            val view = entry?.first ?: SozvSnippetView(context)
            view.darkTheme = isDarkTheme
            // dark is part of Bound, so a theme change forces a full bind even when the content
            // matches.
            if (entry != null && entry.second == bound) {
                // identical content: only retarget the callbacks (the closure
                // may capture fresh state), leaving the bodies untouched
                view.actionListener = onAction
            } else {
                view.bind(snippet, accent, onAccent, full, opensDetail, compact, onAction)
            }
            byKey[key] = view to bound
            view
        }
        for ((view, _) in prior.values) removeView(view)

        views.forEachIndexed { index, view ->
            val existing = getChildAt(index)
            // Identity check moves only views that sit at the wrong index; addView would fail for
            // a view that still has a parent.
            if (existing !== view) {
                (view.parent as? ViewGroup)?.removeView(view)
                addView(view, index, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            }
            val gap = if (index > 0) SozvSnippetView.dp(context, 10) else 0
            (view.layoutParams as LayoutParams).let { lp ->
                if (lp.topMargin != gap) {
                    lp.topMargin = gap
                    // Reassigning layoutParams requests a new layout, so it is done only when the
                    // margin changes.
                    view.layoutParams = lp
                }
            }
        }
        // Drops any trailing children beyond the list so the child count matches it.
        while (childCount > views.size) removeViewAt(childCount - 1)
    }
}
