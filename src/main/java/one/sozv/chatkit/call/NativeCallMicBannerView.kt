package one.sozv.chatkit.call

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import one.sozv.chatkit.R

/**
 * The in-call mic prompt:
 *
 * - Local mic missing / denied / broken → **self** banner with a primary action.
 * - Peer mic unavailable → **peer** notice, **only** outside public rooms
 *   (`!isPublicRoom`).
 * - No mic problem → hidden.
 *
 * The banner has no dismiss control. The peer notice is plain text with no
 * action button.
 */
class NativeCallMicBannerView(context: Context) : LinearLayout(context) {
    enum class Mode { NONE, SELF_PERMISSION, SELF_BLOCKED, SELF_RECORD, PEER }

    /** Called when the primary-action button is tapped, with the shown [mode]. */
    var onAction: ((Mode) -> Unit)? = null

    var mode: Mode = Mode.NONE
        private set

    fun bind(next: Mode, locale: String?) {
        // The mode is stored before the NONE early return, so a tap handler or a read of [mode]
        // never sees a stale value after hiding.
        this.mode = next
        if (next == Mode.NONE) {
            this.visibility = View.GONE
            return
        }
        // the peer notice uses amber instead of red: it is informational,
        // not a problem on the user's side
        val peer = next == Mode.PEER
        val accent = Color.parseColor(if (peer) "#FFD27A" else "#FF6B6B")
        background = micPill(
            Color.parseColor(if (peer) "#F2302712" else "#F23A1620"),
            micPx(context, 18f).toFloat(),
            Color.parseColor(if (peer) "#55FFD27A" else "#66FF6B6B"),
            micPx(context, 1f)
        )
        iconCircle.background = oval(Color.parseColor(if (peer) "#2EFFD27A" else "#33FF6B6B"))
        iconView.setColorFilter(accent)
        textView.text = when (next) {
            // Both denial modes share one message. They differ only in the hint and the action
            // label below.
            Mode.SELF_PERMISSION, Mode.SELF_BLOCKED -> NativeCallL10n.micText(MicText.NO_ACCESS, locale)
            Mode.SELF_RECORD -> NativeCallL10n.micText(MicText.UNAVAILABLE, locale)
            else -> NativeCallL10n.micText(MicText.PEER_NO_ACCESS, locale)
        }
        // Only the blocked case shows the settings-path hint, because its action sends the user to
        // settings rather than re-asking.
        if (next == Mode.SELF_BLOCKED) {
            hintView.text = NativeCallL10n.micText(MicText.SETTINGS_PATH, locale)
            hintView.visibility = View.VISIBLE
        } else {
            hintView.visibility = View.GONE
        }
        when (next) {
            Mode.SELF_PERMISSION -> {
                actionView.text = NativeCallL10n.micText(MicText.ALLOW, locale)
                actionView.visibility = View.VISIBLE
            }
            Mode.SELF_BLOCKED -> {
                actionView.text = NativeCallL10n.micText(MicText.SETTINGS, locale)
                actionView.visibility = View.VISIBLE
            }
            Mode.SELF_RECORD -> {
                actionView.text = NativeCallL10n.micText(MicText.RETRY, locale)
                actionView.visibility = View.VISIBLE
            }
            else -> actionView.visibility = View.GONE   // peer notice has no CTA
        }
        // Shown only after every child is filled, so a half-bound banner never appears.
        this.visibility = View.VISIBLE
    }

    private val iconCircle = FrameLayout(context)
    private val iconView = ImageView(context)
    private val textView = TextView(context)
    private val hintView = TextView(context)
    private val actionView = TextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(micPx(context, 12f), micPx(context, 9f),
            micPx(context, 9f), micPx(context, 9f))
        contentDescription = "sozv-call-mic-banner"
        // Hidden until the first bind with a mode other than NONE.
        visibility = View.GONE

        iconView.setImageResource(R.drawable.ic_native_microphone_slash)
        iconCircle.addView(iconView, FrameLayout.LayoutParams(
            micPx(context, 16f), micPx(context, 16f), Gravity.CENTER))
        addView(iconCircle, LayoutParams(micPx(context, 30f), micPx(context, 30f)))

        textView.textSize = 13.5f
        textView.setTextColor(Color.WHITE)
        textView.setTypeface(textView.typeface, Typeface.BOLD)
        textView.maxLines = 3

        hintView.textSize = 12.5f
        hintView.setTextColor(Color.parseColor("#D9FFFFFF"))
        hintView.maxLines = 2
        hintView.visibility = View.GONE

        val column = LinearLayout(context).apply {
            orientation = VERTICAL
            addView(textView, LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT))
            addView(hintView, LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT).apply {
                topMargin = micPx(context, 2f)
            })
        }
        // Zero width with weight 1 lets the text column take all space left over. The action
        // button keeps its natural width.
        addView(column, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
            leftMargin = micPx(context, 10f)
            rightMargin = micPx(context, 8f)
        })

        // primary action only; the banner has no dismiss control
        actionView.textSize = 13.5f
        actionView.setTypeface(actionView.typeface, Typeface.BOLD)
        actionView.setTextColor(Color.parseColor("#14213D"))
        actionView.gravity = Gravity.CENTER
        actionView.minHeight = micPx(context, 34f)
        actionView.setPadding(micPx(context, 14f), 0, micPx(context, 14f), 0)
        actionView.background = micPill(Color.WHITE, micPx(context, 17f).toFloat())
        actionView.contentDescription = "sozv-call-mic-allow"
        // Reads [mode] at tap time, so the callback gets the latest bound mode, not the one from
        // when the listener was set.
        actionView.setOnClickListener { onAction?.invoke(mode) }
        addView(actionView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    companion object {
        /**
         * Maps the call state and the runtime mic issue to the banner mode.
         *
         * Nothing is shown for an incoming call that is not connected yet. A
         * runtime issue takes precedence over the snapshot's issue, and any
         * own-mic problem outranks the peer notice, which is never shown in
         * public rooms.
         */
        fun modeFor(state: NativeCallScreenSnapshot, runtimeIssue: SozvMicIssue?): Mode {
            // An unanswered incoming call shows nothing, even when a mic issue is already known.
            if (state.isIncoming && !state.isConnected) return Mode.NONE
            // A non-null runtime issue replaces the snapshot's issue. A null one falls back to it.
            val issue = runtimeIssue ?: state.micIssue
            return when {
                // BLOCKED is checked first so it maps to the settings action, not to a new
                // permission prompt.
                issue == SozvMicIssue.BLOCKED -> Mode.SELF_BLOCKED
                issue == SozvMicIssue.NO_PERMISSION -> Mode.SELF_PERMISSION
                // Any other own-mic issue is treated as a recording failure and offers retry.
                issue != null -> Mode.SELF_RECORD
                // Reached only with no own-mic issue, so the peer notice never hides a local
                // problem.
                state.peerMicUnavailable && !state.isPublicRoom -> Mode.PEER
                else -> Mode.NONE
            }
        }
    }
}
