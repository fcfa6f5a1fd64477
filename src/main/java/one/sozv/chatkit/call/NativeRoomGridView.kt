/*
 * Lays out up to four room participant tiles, keyed by model key, in a grid. bind reconciles the
 * tile views with the first four models, reusing views whose key stays and recording their order.
 * onMeasure and onLayout both ask cells for one rectangle per ordered key, then size and place
 * each tile in its cell, offset by padding.
 */
package one.sozv.chatkit.call

import android.graphics.Rect
import android.widget.FrameLayout

/** A grid of up to four room participant tiles. */
class NativeRoomGridView(
    context: android.content.Context,
    private val onMore: (String) -> Unit,
) : FrameLayout(context) {
    private val tiles = linkedMapOf<String, NativeRoomTileView>()
    private val gap = dpf(context, 10f)

    private var order: List<String> = emptyList()

    /**
     * Models past the fourth are dropped. Tiles whose key left the list are released and removed
     * before new ones are added. Layout is requested only when the key order changes, for example
     * from [a, b] to [b, a].
     */
    fun bind(callId: String, models: List<NativeRoomTileModel>, localeKey: String?) {
        val next = models.take(4)
            .map { it.key }
        tiles.keys.filter { it !in next }.forEach {
            tiles.remove(it)?.run {
                release()
                this@NativeRoomGridView.removeView(this)
            }
        }
        models.take(4)
            .forEach { model ->
                tiles.getOrPut(model.key) {
                    NativeRoomTileView(
                            context,
                            onMore,
                        ).also { addView(it) }
                }
                    .bind(callId, model, localeKey)
            }
        if (next != order) {
            order = next
            requestLayout()
        }
    }

    /**
     * A key with no level counts as 0.0, so its tile shows as not speaking.
     */
    fun updateSpeaking(levels: Map<String, Double>) {
        tiles.forEach { (key, tile) -> tile.setSpeaking((levels[key] ?: 0.0) > NativeRoomPalette.SPEAKING_LEVEL) }
    }

    /**
     * Clearing order makes the next bind always request layout, even with the same keys.
     */
    fun release() {
        tiles.values.forEach { it.release() }
        tiles.clear()
        removeAllViews()
        order = emptyList()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val measuredWidth = MeasureSpec.getSize(widthMeasureSpec)
        val measuredHeight = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(measuredWidth, measuredHeight)

        val contentWidth = measuredWidth - paddingLeft - paddingRight
        val contentHeight = measuredHeight - paddingTop - paddingBottom
        // Negative content sizes from large padding are clamped to zero when each exact spec is
        // built.
        val rects = cells(order.size, contentWidth, contentHeight)
        rects.forEachIndexed { index, rect ->
            tiles[order[index]]?.measure(
                MeasureSpec.makeMeasureSpec(rect.width().coerceAtLeast(0), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(rect.height().coerceAtLeast(0), MeasureSpec.EXACTLY),
            )
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val contentWidth = width - paddingLeft - paddingRight
        val contentHeight = height - paddingTop - paddingBottom
        val rects = cells(order.size, contentWidth, contentHeight)
        rects.forEachIndexed { index, rect ->
            tiles[order[index]]?.layout(
                paddingLeft + rect.left,
                paddingTop + rect.top,
                paddingLeft + rect.right,
                paddingTop + rect.bottom,
            )
        }
    }

    /**
     * For width 400, height 600 and gap 10, halfWidth is 195 and halfHeight is 295. Two tiles take
     * (0,0,400,295) and (0,305,400,600). Three tiles split the bottom row into (0,305,195,600) and
     * (205,305,400,600). Four tiles form a 2x2 grid.
     */
    private fun cells(count: Int, width: Int, height: Int): List<Rect> {
        val halfWidth = (width - gap) / 2
        val halfHeight = (height - gap) / 2
        return when (count) {
            0 -> emptyList()
            1 -> listOf(Rect(0, 0, width, height))
            2 -> listOf(Rect(0, 0, width, halfHeight), Rect(0, halfHeight + gap, width, height))
            3 -> listOf(Rect(0, 0, width, halfHeight), Rect(0, halfHeight + gap, halfWidth, height), Rect(halfWidth + gap, halfHeight + gap, width, height))
            else ->
                listOf(
                    Rect(0, 0, halfWidth, halfHeight),
                    Rect(halfWidth + gap, 0, width, halfHeight),
                    Rect(0, halfHeight + gap, halfWidth, height),
                    Rect(halfWidth + gap, halfHeight + gap, width, height),
                )
        }
    }
}
