/*
 * Derives tile geometry from a side in pixels, with negative sides clamped to 0: the glyph is 72%
 * of the side, the corner radius is 28% of the side for ROUNDED_SQUARE and half the side
 * otherwise, and the border is side / 36 but never under one density unit.
 */
package one.sozv.chatkit

import android.graphics.Color

internal class SozvAgentMascotMetrics(sidePx: Float, shape: Int, density: Float) {
    val side = sidePx.coerceAtLeast(0f)
    val glyphSide = side * GLYPH_RATIO
    val cornerRadius = if (shape == SozvAgentMascotShape.ROUNDED_SQUARE) side * CORNER_RATIO else side / 2f
    val borderWidth = maxOf(density, side / 36f)

    companion object {
        const val GLYPH_RATIO = 0.72f
        const val CORNER_RATIO = 0.28f
        const val BORDER_ALPHA = 89
        const val GRADIENT_ACCENT_FRACTION = 0.3f
        internal val BASE = Color.parseColor("#10131A")
        internal val END = Color.parseColor("#12151D")

        @JvmField
        val DEFAULT_ACCENT: Int = Color.parseColor("#5A82EA")
    }
}
