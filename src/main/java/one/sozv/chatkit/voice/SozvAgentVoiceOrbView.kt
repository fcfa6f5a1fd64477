package one.sozv.chatkit.voice

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.View
import androidx.core.graphics.ColorUtils
import kotlin.math.min
import kotlin.math.sin
import one.sozv.chatkit.voice.SozvAgentVoiceMachine.Phase

/**
 * The voice orb: a disc in the agent's accent with a halo, breathing while it listens, swelling
 * with the user's level while it hears and with the agent's while it speaks, circled by a turning
 * arc while it thinks, greyed when muted and dimmed when offline or ended. A [still] orb draws one
 * fixed frame and never animates, so it can be drawn into a bitmap.
 */
class SozvAgentVoiceOrbView @JvmOverloads constructor(
    context: Context,
    private val still: Boolean = false,
) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val arc = RectF()
    private val startedAt = SystemClock.uptimeMillis()
    private var accent = DEFAULT_ACCENT
    private var phase = Phase.IDLE
    private var me = 0.0
    private var them = 0.0

    fun setAccent(color: Int) {
        if (accent == color) return
        accent = color
        invalidate()
    }

    fun setPhase(phase: Phase) {
        if (this.phase == phase) return
        this.phase = phase
        invalidate()
    }

    /** The user's and the agent's talk levels, 0..1. */
    fun setLevels(me: Double, them: Double) {
        this.me = me.coerceIn(0.0, 1.0)
        this.them = them.coerceIn(0.0, 1.0)
        if (phase == Phase.HEAR || phase == Phase.SPEAK) invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width <= 0 || height <= 0) return
        val seconds = if (still) 0f else (SystemClock.uptimeMillis() - startedAt) / 1000f
        val cx = width / 2f
        val cy = height / 2f
        val radius = min(width, height) / 2f / HALO_MAX
        val level = when (phase) {
            Phase.HEAR -> me
            Phase.SPEAK -> them
            else -> 0.0
        }.toFloat()
        val breath = if (phase == Phase.IDLE || phase == Phase.LISTEN) 0.04f * sin(seconds * 2.4f) else 0f
        val color = when (phase) {
            Phase.MUTE -> ColorUtils.blendARGB(accent, Color.GRAY, 0.7f)
            Phase.OFF, Phase.ENDED -> ColorUtils.setAlphaComponent(ColorUtils.blendARGB(accent, Color.GRAY, 0.5f), 0x80)
            else -> accent
        }
        paint.style = Paint.Style.FILL
        paint.color = ColorUtils.setAlphaComponent(color, Color.alpha(color) / 4)
        canvas.drawCircle(cx, cy, radius * (1.15f + 0.3f * level + breath * 2), paint)
        paint.color = color
        canvas.drawCircle(cx, cy, radius * (1f + 0.12f * level + breath), paint)
        if (phase == Phase.THINK) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = radius * 0.08f
            paint.color = Color.WHITE
            arc.set(cx - radius * 0.6f, cy - radius * 0.6f, cx + radius * 0.6f, cy + radius * 0.6f)
            canvas.drawArc(arc, seconds * 360f % 360f, 100f, false, paint)
        }
        if (!still && phase != Phase.ENDED && isAttachedToWindow) postInvalidateOnAnimation()
    }

    private companion object {
        const val DEFAULT_ACCENT = 0xFF5A82EA.toInt()
        /** The halo's largest radius over the disc's: a full level with the breath on top. */
        const val HALO_MAX = 1.55f
    }
}
