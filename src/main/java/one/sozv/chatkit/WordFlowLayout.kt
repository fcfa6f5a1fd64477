/*
 * Arranges children left to right in wrapping rows, with hGap between items and vGap between rows.
 * onMeasure and onLayout walk the children with the same wrap rule, so the reported size matches
 * where children are placed. GONE children are skipped in both.
 */
package one.sozv.chatkit

import android.content.Context
import android.view.View
import android.view.ViewGroup
import kotlin.math.max

class WordFlowLayout(
    context: Context,
    private val hGap: Int,
    private val vGap: Int,
) : ViewGroup(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        var width = 0
        var height = 0
        var rowWidth = 0
        var rowHeight = 0

        for (index in 0 until childCount) {
            val child = getChildAt(index)
            if (child.visibility == View.GONE) continue
            // Children may be as wide as the content area and as tall as they like.
            child.measure(
                MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            )
            // A row wraps only when it already holds something, so a child wider than the row sits
            // alone. rowWidth includes the gap after the previous child. With maxWidth 100, hGap 8
            // and widths 40, 40, 30, the third child sees 96 + 30 > 100 and wraps.
            if (rowWidth > 0 && rowWidth + child.measuredWidth > maxWidth) {
                height += rowHeight + vGap
                rowWidth = 0
                rowHeight = 0
            }
            rowWidth += child.measuredWidth + hGap
            // Subtracting hGap leaves the trailing gap out of the widest row.
            width = max(width, rowWidth - hGap)
            rowHeight = max(rowHeight, child.measuredHeight)
        }

        height += rowHeight + paddingTop + paddingBottom
        setMeasuredDimension(
            resolveSize(width + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(height, heightMeasureSpec),
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val maxWidth = r - l - paddingLeft - paddingRight
        var rowLeft = 0
        var rowTop = 0
        var rowHeight = 0

        for (index in 0 until childCount) {
            val child = getChildAt(index)
            if (child.visibility == View.GONE) continue
            // This check must mirror the one in onMeasure, or children land outside the measured
            // height.
            if (rowLeft > 0 && rowLeft + child.measuredWidth > maxWidth) {
                rowTop += rowHeight + vGap
                rowLeft = 0
                rowHeight = 0
            }
            child.layout(
                paddingLeft + rowLeft,
                paddingTop + rowTop,
                paddingLeft + rowLeft + child.measuredWidth,
                paddingTop + rowTop + child.measuredHeight,
            )
            rowLeft += child.measuredWidth + hGap
            rowHeight = max(rowHeight, child.measuredHeight)
        }
    }
}
