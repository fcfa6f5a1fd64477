/*
 * Small view helpers for the mic banner: a dp-to-pixel conversion and a rounded-rectangle pill
 * background. micPx adds 0.5 before truncating, so 2 dp at density 2.75 gives 5.5 + 0.5 = 6 px.
 */
package one.sozv.chatkit.call

import android.content.Context
import android.graphics.drawable.GradientDrawable

/**
 * Android View helpers for the mic banner.
 */

/** dp to px. */
internal fun micPx(context: Context, value: Float): Int = (value * context.resources.displayMetrics.density + 0.5f).toInt()

/** A flat rounded-rect (pill) drawable. */
internal fun micPill(color: Int, radiusPx: Float, strokeColor: Int? = null, strokePx: Int = 0): GradientDrawable =
    GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = radiusPx
        setColor(color)
        // A stroke is drawn only when a color is given and the width is positive.
        if (strokeColor != null && strokePx > 0) setStroke(strokePx, strokeColor)
    }
