/*
 * Builds the small programmatic views of the agent chat UI: a mascot tile, an action chip, a
 * typing indicator and a system line. Each one is a stand-alone factory that takes a Context and
 * colours and returns a configured view tree. Sizes are written in dp and turned into pixels by
 * the private dp extension, so layouts scale with screen density. The factories share no state.
 * The typing indicator owns its three animators and ties their running to window attach and
 * detach.
 */
package one.sozv.chatkit

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.ColorUtils

/** Small shared building blocks for the agent-chat UI: mascot tile, action chip, typing dots, system banner line. */
internal object SozvChatAgentViews {

    /**
     * Rounds half up to whole pixels: 14dp at density 2.625 gives 36.75 + 0.5 = 37.25, which
     * truncates to 37 px.
     */
    private fun Context.dp(v: Float): Int = (v * resources.displayMetrics.density + 0.5f).toInt()

    /** Readable foreground colour (near-black or white) for content drawn on [accent]. */
    fun onAccent(accent: Int): Int = SozvBubbleInk.onBubble(accent)

    /** Tile hosting the agent mascot view. */
    fun mascotTile(
        context: Context,
        accent: Int,
        sizeDp: Float,
        iconDp: Float,
        avatarUrl: String? = null
    ): FrameLayout {
        val root = FrameLayout(context)
        val glyph = SozvAgentMascotView.Builder(context)
            .sizeDp(sizeDp)
            .accentColor(accent)
            .avatarUrl(avatarUrl)
            .build()
        // The glyph fills the frame, so the caller's layout params for the tile decide the visible
        // size.
        root.addView(
            glyph,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        return root
    }

    /** Clickable action chip. */
    fun chip(
        context: Context,
        title: String,
        accent: Int,
        textColor: Int,
        fillColor: Int,
        onClick: () -> Unit
    ): TextView =
        TextView(context).apply {
            text = title
            textSize = 14f
            setTextColor(textColor)
            maxLines = 1
            ellipsize = android.text.TextUtils.TruncateAt.END
            gravity = Gravity.CENTER
            setPadding(context.dp(14f), context.dp(8f), context.dp(14f), context.dp(8f))
            background = GradientDrawable().apply {
                cornerRadius = context.dp(18f).toFloat()
                setColor(fillColor)
                // Alpha 140 of 255 draws the accent border at about 55% opacity.
                setStroke(context.dp(1f), ColorUtils.setAlphaComponent(accent, 140))
            }
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
        }

    /** Three-dot typing indicator whose dots pulse while the row is attached to a window. */
    fun typingDots(context: Context, color: Int): LinearLayout {
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        val animators = mutableListOf<ObjectAnimator>()
        repeat(3) { index ->
            val dot = View(context).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(color)
                }
                // Starts at the animator's low value, so dots look the same before attach and
                // after cancel.
                alpha = 0.35f
            }
            val size = context.dp(7f)
            val params = LinearLayout.LayoutParams(size, size)
            if (index > 0) params.marginStart = context.dp(5f)
            row.addView(dot, params)
            animators += ObjectAnimator.ofFloat(dot, View.ALPHA, 0.35f, 1f).apply {
                duration = 420
                // The staggered delays of 0, 140 and 280 ms make the pulse travel left to right.
                // With REVERSE, each dot cycles 0.35 → 1 → 0.35 over 840 ms.
                startDelay = index * 140L
                repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.REVERSE
            }
        }
        // Gives the row a non-empty accessibility label, since the dots themselves carry no text.
        row.contentDescription = "…"
        // Animators run only while attached, so nothing animates off-screen; re-attaching starts
        // them again from the beginning.
        val attach = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) { animators.forEach { it.start() } }
            override fun onViewDetachedFromWindow(v: View) { animators.forEach { it.cancel() } }
        }
        row.addOnAttachStateChangeListener(attach)
        return row
    }

    /** Centred system line. */
    fun systemLine(context: Context, text: String, textColor: Int, fillColor: Int): LinearLayout {
        // The outer row centres the wrap-content pill horizontally within whatever width the
        // parent gives it.
        val row = LinearLayout(context).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(context.dp(24f), context.dp(8f), context.dp(24f), context.dp(8f))
        }
        val label = TextView(context).apply {
            this.text = text
            textSize = 12f
            setTextColor(textColor)
            gravity = Gravity.CENTER
            setPadding(context.dp(12f), context.dp(5f), context.dp(12f), context.dp(5f))
            background = GradientDrawable().apply {
                cornerRadius = context.dp(12f).toFloat()
                setColor(fillColor)
            }
        }
        row.addView(
            label,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        return row
    }

}
