/*
 * Draws a voice message as a row of rounded bars: bars up to the playback fraction use activeColor
 * and the rest use mutedColor. The companion's buildBars turns 0..1 peak samples into dp heights
 * at a fixed bar count, or derives a repeatable waveform from a seed string when there are no
 * peaks. Callers pass that list to setBars. Changing progress or bars calls invalidate, and onDraw
 * reads both on each redraw.
 */
package one.sozv.chatkit

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

internal class VoiceWaveformView(context: Context) : View(context) {
    private val density = context.resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    var activeColor: Int = Color.WHITE
    var mutedColor: Int = Color.GRAY
    var progress: Float = 0f
        set(value) {
            // Out-of-range values are clamped, and an unchanged value skips the redraw, so
            // progress can be set on every playback tick.
            val coerced = value.coerceIn(0f, 1f)
            if (field == coerced) return
            field = coerced
            invalidate()
        }
    private var bars: List<Float> = emptyList()

    fun setBars(heightsDp: List<Float>) {
        bars = heightsDp
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val values = bars
        if (values.isEmpty() || width <= 0 || height <= 0) return
        val gap = 2f * density
        // Each bar gets its slot (width / count) minus a 2dp gap, with a 2dp minimum, so many bars
        // in a narrow view can overlap.
        val barWidth = (width.toFloat() / values.size.toFloat() - gap).coerceAtLeast(2f * density)
        val step = width.toFloat() / values.size.toFloat()
        val centerY = height / 2f
        values.forEachIndexed { index, amplitude ->
            val active = progress > 0f && (index.toFloat() / values.size.toFloat()) <= progress
            paint.color = if (active) activeColor else mutedColor
            val barHeight = (amplitude * density).coerceAtMost(height.toFloat())
            // This centres the bar in its slot. A corner radius of half the width rounds both ends
            // fully.
            val left = (index.toFloat() * step) + ((step - barWidth) / 2f)
            rect.set(left, centerY - (barHeight / 2f), left + barWidth, centerY + (barHeight / 2f))
            canvas.drawRoundRect(rect, barWidth / 2f, barWidth / 2f, paint)
        }
    }

    companion object {
        fun buildBars(seed: String, peaks: List<Float>, count: Int = 30): List<Float> {
            val normalized = resample(peaks, count)
            if (normalized.isNotEmpty()) {
                // Each peak maps onto 6..26 dp, so silence still shows a 6dp stub. A peak of 0.5
                // becomes 16dp.
                return normalized.map { 6f + it.coerceIn(0f, 1f) * 20f }
            }
            // No peaks: derive a stable pseudo-random waveform from the seed's hash.
            var hash = 0L
            seed.codePoints().forEach { codePoint ->
                hash = (hash shl 5) - hash + codePoint.toLong()
            }
            return (0 until count).map { index ->
                val a = kotlin.math.sin((hash + index * 41).toDouble() * 0.017)
                val b = kotlin.math.cos((hash - index * 13).toDouble() * 0.031)
                (kotlin.math.abs(a + b) * 10.0 + 7.0 + index % 5 * 1.3).toFloat()
            }
        }

        // Clamps peaks to 0..1 and rescales them to count buckets, keeping each bucket's maximum.
        private fun resample(peaks: List<Float>, count: Int): List<Float> {
            if (peaks.isEmpty()) return emptyList()
            val normalized = peaks.map { if (it.isNaN() || it.isInfinite()) 0f else it.coerceIn(0f, 1f) }
            if (normalized.size == count) return normalized
            return (0 until count).map { index ->
                val start = kotlin.math.floor(index.toDouble() / count.toDouble() * normalized.size).toInt()
                val end = kotlin.math.max(
                    start + 1,
                    kotlin.math.ceil((index + 1).toDouble() / count.toDouble() * normalized.size).toInt(),
                )
                var peak = 0f
                for (i in start until end.coerceAtMost(normalized.size)) {
                    peak = kotlin.math.max(peak, normalized[i])
                }
                peak
            }
        }
    }
}
