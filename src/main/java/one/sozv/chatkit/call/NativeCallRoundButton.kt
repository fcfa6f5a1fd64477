/*
 * Builds a clickable vertical button from a fixed-size circle with a centred icon and a bold label
 * underneath. The children are created as fields and arranged once in init. bind then sets the
 * icon, tint, circle colour and text, and returns the same view so callers can chain. The label
 * text is also used as the button's content description.
 */
package one.sozv.chatkit.call

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A circular icon button with a small label under it.
 */
class NativeCallRoundButton(context: Context) : LinearLayout(context) {
    val circle = FrameLayout(context)
    val icon = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    val label = TextView(context).apply {
        textSize = LABEL_SP; setTypeface(typeface, Typeface.BOLD); setTextColor(LABEL_COLOR)
        gravity = Gravity.CENTER_HORIZONTAL; maxLines = 2; ellipsize = TextUtils.TruncateAt.END
        includeFontPadding = false
    }

    /**
     * Each call replaces the circle's background with a new oval, so earlier colours do not
     * persist.
     */
    fun bind(iconRes: Int, text: CharSequence, circleColor: Int, iconTint: Int = Color.WHITE): NativeCallRoundButton {
        icon.setImageResource(iconRes); icon.setColorFilter(iconTint)
        circle.background = oval(circleColor)
        label.text = text; contentDescription = text
        return this
    }

    /**
     * Same rounding as dpf; 44 dp at density 2.625 is 115.5, giving 116 px.
     */
    private fun px(dp: Float) = (dp * resources.displayMetrics.density + 0.5f).toInt()

    init {
        // Clickability sits on the outer column, so the circle and label together form one touch
        // and focus target.
        orientation = VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; isClickable = true; isFocusable = true
        circle.addView(icon, FrameLayout.LayoutParams(px(ICON_DP), px(ICON_DP), Gravity.CENTER))
        addView(circle, LayoutParams(px(CIRCLE_DP), px(CIRCLE_DP)).apply { gravity = Gravity.CENTER_HORIZONTAL })
        // Full width lets the centred label wrap to two lines and then end in an ellipsis.
        addView(label, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = px(LABEL_GAP_DP) })
    }

    companion object {
        const val CIRCLE_DP = 44f
        const val ICON_DP = 20f
        const val LABEL_SP = 10f
        const val LABEL_GAP_DP = 4f
        val LABEL_COLOR = Color.parseColor("#E6ECFF")
    }
}
