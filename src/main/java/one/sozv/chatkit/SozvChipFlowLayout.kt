/*
 * Lays out children in wrapping rows, left to right, with gap pixels between chips and between
 * rows, and can center each row and mirror it for right-to-left layouts. onMeasure sizes each
 * non-gone child and adds up the row heights. onLayout rebuilds the rows from the stored measured
 * sizes using the same break rule, so it needs onMeasure to have run first, and the two loops must
 * stay in step.
 */
package one.sozv.chatkit

import android.content.Context
import android.view.View
import android.view.ViewGroup
import kotlin.math.max

internal class SozvChipFlowLayout(
    context: Context,
    private val centered: Boolean,
    private val gap: Int,
) : ViewGroup(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val requested = MeasureSpec.getSize(widthMeasureSpec)
        val maxWidth = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE else requested
        // With no wrap limit the children are measured unconstrained, and they all land on one
        // row.
        val childSize = if (maxWidth == Int.MAX_VALUE) 0 else maxWidth
        val childWidthSpec = MeasureSpec.makeMeasureSpec(
            childSize,
            if (maxWidth == Int.MAX_VALUE) MeasureSpec.UNSPECIFIED else MeasureSpec.AT_MOST
        )
        val childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        var lineWidth = 0
        var lineHeight = 0
        var totalHeight = 0
        var maxLineWidth = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            child.measure(childWidthSpec, childHeightSpec)
            // The gap counts only before a child that is not first on its row: with gap 8, chips
            // of 40 and 50 make a row 98 wide.
            val childWidth = child.measuredWidth + if (lineWidth == 0) 0 else gap
            // A chip wider than maxWidth still gets a row of its own, because a break needs
            // lineWidth to be above zero.
            if (lineWidth > 0 && lineWidth + childWidth > maxWidth) {
                totalHeight += lineHeight + gap
                maxLineWidth = max(maxLineWidth, lineWidth)
                lineWidth = child.measuredWidth
                lineHeight = child.measuredHeight
            } else {
                lineWidth += childWidth
                lineHeight = max(lineHeight, child.measuredHeight)
            }
        }
        totalHeight += lineHeight
        maxLineWidth = max(maxLineWidth, lineWidth)
        // Under EXACTLY the parent's width is kept; otherwise the widest row is reported.
        val width = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) requested else maxLineWidth
        setMeasuredDimension(width, resolveSize(totalHeight, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val maxWidth = r - l
        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
        var lineStart = 0
        var y = 0
        while (lineStart < childCount) {
            var lineEnd = lineStart
            var lineWidth = 0
            var lineHeight = 0
            while (lineEnd < childCount) {
                val child = getChildAt(lineEnd)
                if (child.visibility == View.GONE) {
                    lineEnd++
                    continue
                }
                val childWidth = child.measuredWidth + if (lineWidth == 0) 0 else gap
                // The child that does not fit is left to start the next row.
                if (lineWidth > 0 && lineWidth + childWidth > maxWidth) break
                lineWidth += childWidth
                lineHeight = max(lineHeight, child.measuredHeight)
                lineEnd++
            }
            // In a 200-wide layout, a centered 98-wide row starts at x = 51.
            var x = if (centered) (maxWidth - lineWidth) / 2 else 0
            for (index in lineStart until lineEnd) {
                val child = getChildAt(index)
                if (child.visibility == View.GONE) continue
                // In RTL, x counts from the right edge, so the row's first child sits rightmost.
                val childX = if (rtl) maxWidth - x - child.measuredWidth else x
                child.layout(childX, y, childX + child.measuredWidth, y + child.measuredHeight)
                x += child.measuredWidth + gap
            }
            y += lineHeight + gap
            lineStart = lineEnd
        }
    }
}
