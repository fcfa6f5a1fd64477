/*
 * Draws a square tile centered in its bounds: a rounded rectangle filled with a diagonal gradient,
 * an accent-tinted border stroke, and a glyph tinted with the accent and sized from the tile.
 * Geometry, shader and paint colors are all computed in rebuild, which runs at construction, on
 * every bounds change and when accent or shape changes; draw only reads that cached state. Alpha
 * and color filter are applied to all three layers, and side, radius and border width come from
 * SozvAgentMascotMetrics.
 */
package one.sozv.chatkit

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils

/**
 * shape takes a SozvAgentMascotShape constant; any value other than ROUNDED_SQUARE gets the circle
 * radius from the metrics.
 */
class SozvAgentMascotDrawable(context: Context, accent: Int, shape: Int) : Drawable() {
    constructor(context: Context, accent: Int) : this(context, accent, SozvAgentMascotShape.CIRCLE)

    var accent: Int = accent
        set(value) {
            if (field == value) {
                return
            }
            field = value
            rebuild()
        }

    var shape: Int = shape
        set(value) {
            if (field == value) {
                return
            }
            field = value
            rebuild()
        }

    private val density: Float = context.resources.displayMetrics.density
    /**
     * mutate keeps the tint, alpha and color filter set below from reaching other users of the
     * same resource; a null result makes every glyph call a no-op, so the tile draws without a
     * glyph.
     */
    private val glyph = ContextCompat.getDrawable(context, R.drawable.ic_sozv_agent_mascot)?.mutate()
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }

    private val tile = RectF()
    private val glyphBounds = Rect()
    private var metrics = SozvAgentMascotMetrics(0f, shape, density)
    /**
     * Kept because rebuild resets stroke.color, which overwrites the stroke alpha, so applyAlpha
     * must be replayed after each rebuild.
     */
    private var alphaValue = 255

    init {
        rebuild()
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        rebuild()
    }

    private fun rebuild() {
        val bounds = bounds
        // The tile is the largest square centered in bounds: bounds 0,0 to 100,60 give side 60 and
        // a tile spanning 20,0 to 80,60.
        val side = minOf(bounds.width(), bounds.height()).toFloat()
        metrics = SozvAgentMascotMetrics(side, shape, density)

        val left = bounds.exactCenterX() - side / 2f
        val top = bounds.exactCenterY() - side / 2f
        tile.set(left, top, left + side, top + side)

        // The gradient runs from 18% across the top edge to 82% across the bottom, from BASE
        // blended 30% toward accent to END, reached at 70% and clamped beyond; with zero side both
        // endpoints would coincide, so no shader is made.
        fill.shader = if (side > 0f) {
            LinearGradient(
                left + side * 0.18f,
                top,
                left + side * 0.82f,
                top + side,
                intArrayOf(
                    ColorUtils.blendARGB(SozvAgentMascotMetrics.BASE, accent, SozvAgentMascotMetrics.GRADIENT_ACCENT_FRACTION),
                    SozvAgentMascotMetrics.END,
                ),
                floatArrayOf(0f, 0.7f),
                Shader.TileMode.CLAMP,
            )
        } else {
            null
        }
        stroke.color = ColorUtils.setAlphaComponent(accent, SozvAgentMascotMetrics.BORDER_ALPHA)
        stroke.strokeWidth = metrics.borderWidth

        val iconSide = metrics.glyphSide
        glyphBounds.set(
            (tile.centerX() - iconSide / 2f).toInt(),
            (tile.centerY() - iconSide / 2f).toInt(),
            (tile.centerX() + iconSide / 2f).toInt(),
            (tile.centerY() + iconSide / 2f).toInt(),
        )
        glyph?.bounds = glyphBounds
        glyph?.setTint(accent)

        applyAlpha()
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        if (tile.isEmpty) {
            return
        }
        val radius = metrics.cornerRadius
        canvas.drawRoundRect(tile, radius, radius, fill)

        // A stroke straddles its path, so the path is inset by half the border width to keep the
        // border inside the fill, and the radius shrinks by the same amount so the curves stay
        // concentric.
        val inset = metrics.borderWidth / 2f
        val strokeBounds = RectF(
            tile.left + inset,
            tile.top + inset,
            tile.right - inset,
            tile.bottom - inset,
        )
        val strokeRadius = (radius - inset).coerceAtLeast(0f)
        canvas.drawRoundRect(strokeBounds, strokeRadius, strokeRadius, stroke)

        glyph?.draw(canvas)
    }

    override fun setAlpha(alpha: Int) {
        alphaValue = alpha
        applyAlpha()
        invalidateSelf()
    }

    private fun applyAlpha() {
        fill.alpha = alphaValue
        // Multiplying before dividing keeps the border alpha proportional without truncating to
        // zero: alpha 128 gives 128 * 89 / 255 = 44.
        stroke.alpha = alphaValue * SozvAgentMascotMetrics.BORDER_ALPHA / 255
        glyph?.alpha = alphaValue
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        fill.colorFilter = colorFilter
        stroke.colorFilter = colorFilter
        glyph?.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun getIntrinsicWidth(): Int = -1

    override fun getIntrinsicHeight(): Int = -1
}
