package one.sozv.chatkit.call

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The agent call's transcript: the most recent turns, the other side's on the left and this
 * side's on the right, a turn still being spoken dimmed. Hidden while there is none.
 */
class SozvCallTranscriptCardView(context: Context) : LinearLayout(context) {
    /** The view the card sits just above when it overlays a FrameLayout. */
    var dockAnchor: View? = null

    init {
        orientation = VERTICAL
        setPadding(context.dpf(14f), context.dpf(10f), context.dpf(14f), context.dpf(10f))
        background = roundRect(Color.parseColor("#B3141A29"), context.dpf(18f).toFloat())
        visibility = GONE
    }

    fun render(lines: List<SozvCallTranscriptLine>) {
        val shown = SozvCallTranscript.visible(lines)
        removeAllViews()
        shown.forEach { line ->
            addView(TextView(context).apply {
                text = line.text
                textSize = 14f
                setTextColor(if (line.fromSelf) Color.parseColor("#9DB9FF") else Color.WHITE)
                gravity = if (line.fromSelf) Gravity.END else Gravity.START
                if (line.partial) {
                    alpha = 0.6f
                    setTypeface(typeface, Typeface.ITALIC)
                }
            }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                if (childCount > 0) topMargin = context.dpf(6f)
            })
        }
        visibility = if (shown.isEmpty()) GONE else VISIBLE
    }

    /** Lifts the card to just above [dockAnchor] in their common parent. */
    fun syncToDock() {
        val anchor = dockAnchor ?: return
        val parentView = parent as? View ?: return
        val params = layoutParams as? ViewGroup.MarginLayoutParams ?: return
        val bottom = (parentView.height - anchor.top).coerceAtLeast(0) + context.dpf(12f)
        if (params.bottomMargin == bottom) return
        params.bottomMargin = bottom
        layoutParams = params
    }
}
