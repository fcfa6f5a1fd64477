/*
 * Converts dp values to whole pixels and builds filled drawables, adding a stroke only when a
 * colour and a positive width are both given. Adding 0.5 before truncating rounds to nearest: 18
 * dp at density 2.75 is 49.5, giving 50 px.
 */
package one.sozv.chatkit.call

import android.content.Context
import android.graphics.drawable.GradientDrawable

// Small drawing helpers shared by the call views.

internal fun Context.dpf(value: Float): Int =
    (value * resources.displayMetrics.density + 0.5f).toInt()

/**
 * The JVM name avoids a signature clash with the extension above, which also compiles to a static
 * method taking Context and float.
 */
@JvmName("dpfOf") internal fun dpf(context: Context, value: Float): Int = context.dpf(value)

internal fun roundRect(color: Int, radiusPx: Float, strokeColor: Int? = null, strokePx: Int = 0) =
    GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = radiusPx
        setColor(color)
        if (strokeColor != null && strokePx > 0) setStroke(strokePx, strokeColor)
    }

internal fun oval(color: Int, strokeColor: Int? = null, strokePx: Int = 0) =
    GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(color)
        if (strokeColor != null && strokePx > 0) setStroke(strokePx, strokeColor)
    }

/**
 * Empty or all-blank names give "?"; "  anna" gives "A".
 */
fun nativeRoomInitial(name: String): String =
    name.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
