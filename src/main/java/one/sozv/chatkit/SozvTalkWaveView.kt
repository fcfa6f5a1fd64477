package one.sozv.chatkit

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/**
 * Live talk waveform of a call: the newest sample on the right, the other side's level drawn up
 * from the centre line and this side's level drawn down.
 */
class SozvTalkWaveView(context: Context) : View(context) {
    private val density = context.resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private val samples = ArrayDeque<Pair<Double, Double>>()

    /** Clears the history, e.g. when the call goes away. */
    fun reset() {
        samples.clear()
        invalidate()
    }

    /** Appends one sample; levels are 0..1. */
    fun push(them: Double, me: Double) {
        samples.addLast(them to me)
        while (samples.size > SAMPLES) samples.removeFirst()
        invalidate()
    }

    /** Replaces the history with a call's retained levels, oldest first. */
    fun seed(history: List<Pair<Double, Double>>) {
        samples.clear()
        history.takeLast(SAMPLES).forEach { samples.addLast(it) }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width <= 0 || height <= 0) return
        val step = width.toFloat() / SAMPLES
        val bar = (step - density).coerceAtLeast(density)
        val centerY = height / 2f
        // A silent side still shows a 1dp tick so the line reads as live.
        val half = centerY - density
        val offset = SAMPLES - samples.size
        samples.forEachIndexed { index, (them, me) ->
            val left = (offset + index) * step
            paint.color = THEM_COLOR
            rect.set(left, centerY - density - them.coerceIn(0.0, 1.0).toFloat() * half, left + bar, centerY)
            canvas.drawRect(rect, paint)
            paint.color = ME_COLOR
            rect.set(left, centerY, left + bar, centerY + density + me.coerceIn(0.0, 1.0).toFloat() * half)
            canvas.drawRect(rect, paint)
        }
    }

    companion object {
        /** Samples on screen, the same count the call keeps as its level history. */
        const val SAMPLES = 64
        val THEM_COLOR = Color.parseColor("#9DB9FF")
        val ME_COLOR = Color.parseColor("#6BE69E")
    }
}
