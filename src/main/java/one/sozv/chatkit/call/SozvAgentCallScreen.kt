/*
 * Helpers for the call screen's views: the title avatar, header ellipsizing, a colour-spanned
 * subtitle, and insertion of the transcript card next to an existing view. applyMascot shows a
 * cached remote avatar at once. Otherwise it draws the mascot drawable and swaps in a loaded
 * bitmap later, using avatarUrls to drop results for a URL the view no longer wants. subtitle
 * combines the agent role with a status string chosen by statusKey from connection state and
 * remote audio level. The two attach methods return null when the parent layout type doesn't fit.
 */
package one.sozv.chatkit.call

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import java.util.WeakHashMap
import one.sozv.chatkit.SozvAgentAvatarLoader
import one.sozv.chatkit.SozvAgentMascotDrawable
import one.sozv.chatkit.SozvAgentStrings
import one.sozv.chatkit.SozvChatAgent

/**
 * Call surface helpers — mascot artwork, translated subtitle, and transcript dock.
 */
internal object SozvAgentCallScreen {
    /**
     * The keys are weak, so recycled views can be collected. The value is the last URL requested
     * for that view and is compared in the load callback.
     */
    private val avatarUrls = WeakHashMap<TextView, String?>()

    /**
     * Rounds to the nearest pixel. For example, 16 dp at density 2.75 gives 44 + 0.5, which
     * truncates to 44.
     */
    private fun dp(context: Context, value: Float): Int =
        (value * context.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Paints mascot artwork (or a remote [avatarUrl]) into the title avatar. Idempotent —
     * rebind-safe.
     */
    fun applyMascot(avatar: TextView, accent: Int, avatarUrl: String? = null) {
        avatar.text = ""
        avatar.contentDescription = null
        val url = avatarUrl?.trim()?.ifEmpty { null }
        // Recorded before any load starts, so a rebind with another URL, or with null, makes
        // earlier pending loads stale.
        avatarUrls[avatar] = url
        if (url != null) {
            // A cache hit shows the bitmap and returns without touching the mascot.
            SozvAgentAvatarLoader.cached(url)?.let {
                showAvatar(avatar, it)
                return
            }
            // On a miss, the mascot below is shown in the meantime. The callback replaces it only
            // if the load succeeded and the view still wants this URL; a null bitmap leaves the
            // mascot in place.
            SozvAgentAvatarLoader.load(avatar.context, url) { bitmap ->
                if (bitmap != null && avatarUrls[avatar] == url) {
                    showAvatar(avatar, bitmap)
                }
            }
        }
        (avatar.background as? SozvAgentMascotDrawable)?.let {
            it.accent = accent
            return
        }
        avatar.background = SozvAgentMascotDrawable(avatar.context, accent, 0)
    }

    private fun showAvatar(avatar: TextView, bitmap: Bitmap) {
        // Skips the replacement when the same bitmap is already showing.
        if ((avatar.background as? RoundedBitmapDrawable)?.bitmap == bitmap) return
        avatar.background = RoundedBitmapDrawableFactory.create(avatar.resources, bitmap).apply {
            isCircular = true
        }
    }

    fun decorateHeader(title: TextView) {
        title.maxLines = 1
        title.ellipsize = TextUtils.TruncateAt.END
    }

    /**
     * When disconnected the result is always connecting. When connected, a level of 0.3 gives
     * speaking and 0.05 gives listening.
     */
    fun statusKey(isConnected: Boolean, remoteLevel: Double): String = when {
        !isConnected -> "call_status_connecting"
        remoteLevel > 0.1 -> "call_status_speaking"
        else -> "call_status_listening"
    }

    fun subtitle(
        state: NativeCallScreenSnapshot,
        agent: SozvChatAgent,
        remoteLevel: Double,
    ): CharSequence {
        val locale = state.callMeta?.locale
        // Accent comes from the presentation first, then the agent, then a fixed blue.
        val accent = state.presentation.accentColor
            ?: agent.accentColor
            ?: Color.parseColor("#5A82EA")
        val role = agent.subtitle ?: SozvAgentStrings.t(locale, "call_agent_status")
        val status = SozvAgentStrings.t(locale, statusKey(state.isConnected, remoteLevel))
        return SpannableStringBuilder().apply {
            append("$role · ")
            // The role prefix and separator are white at alpha 184 of 255.
            setSpan(
                ForegroundColorSpan(ColorUtils.setAlphaComponent(Color.WHITE, 184)),
                0,
                length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            val statusStart = length
            append(status)
            // When connected, the status uses the accent blended 65% toward white. Otherwise it
            // uses dimmer white at alpha 166.
            val statusColor = if (state.isConnected) {
                ColorUtils.blendARGB(accent, Color.WHITE, 0.65f)
            } else {
                ColorUtils.setAlphaComponent(Color.WHITE, 166)
            }
            setSpan(
                ForegroundColorSpan(statusColor),
                statusStart,
                length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            setSpan(
                android.text.style.StyleSpan(Typeface.BOLD),
                statusStart,
                length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
    }

    fun attachTranscriptCardBelow(anchor: View): SozvCallTranscriptCardView? {
        // Only a LinearLayout parent is supported. The card goes immediately after the anchor.
        val parent = anchor.parent as? LinearLayout ?: return null
        val card = SozvCallTranscriptCardView(anchor.context)
        val index = parent.indexOfChild(anchor) + 1
        parent.addView(
            card,
            index,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                topMargin = dp(anchor.context, 18f)
                leftMargin = dp(anchor.context, 16f)
                rightMargin = dp(anchor.context, 16f)
            },
        )
        return card
    }

    fun attachTranscriptCard(dock: View): SozvCallTranscriptCardView? {
        val parent = dock.parent as? ViewGroup ?: return null
        val card = SozvCallTranscriptCardView(dock.context)
        card.dockAnchor = dock
        // In a FrameLayout the card overlays the bottom. syncToDock runs after each dock layout
        // change and once after the first post, so it tracks the dock's position.
        if (parent is FrameLayout) {
            parent.addView(
                card,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM,
                ),
            )
            dock.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> card.syncToDock() }
            card.post { card.syncToDock() }
            return card
        }
        // Otherwise the card is inserted just before the dock. coerceAtLeast turns a not-found
        // index of -1 into position 0.
        val index = parent.indexOfChild(dock).coerceAtLeast(0)
        parent.addView(
            card,
            index,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = dp(dock.context, 12f) },
        )
        return card
    }
}
