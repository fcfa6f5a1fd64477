/*
 * Rebuilds the bar's views from scratch on each setConfig, drawing with a palette picked by the
 * config's theme and the agent's accent color. Taps never act on their own: each click handler
 * builds an event and passes it through emit to whatever listener is set at that moment. The mic
 * path also needs an activity from setActivity, because the dictation sheet opens over it; without
 * one the mic tap does nothing.
 */
package one.sozv.chatkit

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import java.lang.ref.WeakReference

/**
 * An agent's quick bar: the agent tile, a placeholder pill, the mic, a call button when the
 * agent takes calls, and the agent's suggestions as chips when the config asks for them. Each
 * tap goes to the listener as a [SozvAgentQuickBarEvent]; the bar never opens the chat itself.
 * Its height is its content's; with no config it shows nothing and measures to 0.
 */
class SozvAgentQuickBar(context: Context) : LinearLayout(context) {
    /**
     * Read at tap time, so it can be set or swapped before or after setConfig; while null, taps
     * are dropped.
     */
    private var listener: SozvAgentQuickBarListener? = null
    private var config: SozvAgentQuickBarConfig? = null

    /** The activity the dictation sheet opens over, held weakly. */
    private var activity: WeakReference<Activity>? = null

    init {
        orientation = VERTICAL
    }

    fun setListener(listener: SozvAgentQuickBarListener?) {
        this.listener = listener
    }

    /**
     * Each call rebuilds every child view, even if the same config is passed again.
     */
    fun setConfig(config: SozvAgentQuickBarConfig?) {
        this.config = config
        render()
    }

    fun setActivity(activity: Activity?) {
        this.activity = activity?.let { WeakReference(it) }
    }

    private fun render() {
        // Cleared first so that setting a new config replaces the chips and row instead of
        // stacking new ones under the old ones.
        removeAllViews()
        // Local copy so the null check smart-casts; the property is a mutable var.
        val config = config
        // With no config the padding is zeroed as well, so the empty bar measures to 0.
        if (config == null) {
            setPadding(0, 0, 0, 0)
            return
        }
        val agent = config.agent
        // Any size value other than SIZE_LARGE renders as the regular size.
        val large = config.size == SozvAgentQuickBarConfig.SIZE_LARGE
        val p = SnippetPalette.of(SozvSnippetView.resolveDark(context, config.isDarkTheme))
        val accent = agent.accentColor ?: SozvSnippetView.DEFAULT_ACCENT
        setPadding(dp(8), dp(8), dp(8), dp(8))

        // Needs both the flag and at least one suggestion; it is added before the main row, so in
        // this vertical layout the chips sit above it.
        if (config.showSuggestions && agent.suggestions.isNotEmpty()) {
            val chips = SozvChipFlowLayout(context, centered = false, gap = dp(8))
            for (suggestion in agent.suggestions) {
                chips.addView(
                    SozvChatAgentViews.chip(context, suggestion.title, accent, p.primary, p.chipFill) {
                        emit(SozvAgentQuickBarEvent.suggestion(agent.id, suggestion))
                    },
                )
            }
            addView(chips, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(8) })
        }

        val row = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            // Large uses 10dp padding and a 30dp corner radius, regular uses 6dp and 23dp.
            val pad = dp(if (large) 10 else 6)
            setPadding(pad, pad, pad, pad)
            background = SozvSnippetView.rounded(p.cardFill, dp(if (large) 30 else 23), p.cardStroke)
        }
        // The tile is 40dp (large) or 32dp (regular) square, and its glyph is 0.55 of that, e.g.
        // 32 * 0.55 = 17.6.
        val tileDp = if (large) 40 else 32
        row.addView(
            SozvChatAgentViews.mascotTile(context, accent, tileDp.toFloat(), tileDp * 0.55f, agent.avatarUrl),
            LayoutParams(dp(tileDp), dp(tileDp)),
        )
        row.addView(
            TextView(context).apply {
                // A null placeholder, which the builder also makes from a blank one, falls back to
                // the localized default for the bar's size.
                text = config.placeholder
                    ?: SozvAgentStrings.t(config.locale, if (large) "qb_placeholder_large" else "qb_placeholder_regular")
                textSize = if (large) 17f else 15f
                setTextColor(p.secondary)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                setPadding(dp(10), dp(8), dp(10), dp(8))
                // Tapping the placeholder text reports compose; the bar does not open anything
                // itself.
                setOnClickListener { emit(SozvAgentQuickBarEvent.compose(agent.id)) }
            },
            LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f),
        )
        // The mic is always shown, tinted with the accent on a transparent fill.
        row.addView(button(R.drawable.ic_native_microphone, accent, Color.TRANSPARENT, SozvAgentStrings.t(config.locale, "qb_mic"), large) { dictate() })
        // The call button shows only for agents that take calls; it is drawn filled with the
        // accent and tinted with its contrasting color.
        if (agent.callEnabled) {
            row.addView(
                button(R.drawable.ic_native_phone_fill, SozvChatAgentViews.onAccent(accent), accent, SozvAgentStrings.t(config.locale, "qb_call"), large) {
                    emit(SozvAgentQuickBarEvent.call(agent.id))
                },
            )
        }
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    /**
     * The mic opens the dictation sheet (SozvDictation) over [activity] and reports non-blank text
     * as a dictation event, blank text as compose; during a call it shows the busy notice.
     */
    private fun dictate() {
        // Both guards return silently, so a tap with no config, or with an activity that was never
        // set or has been collected, does nothing.
        val config = config ?: return
        val activity = activity?.get() ?: return
        val agent = config.agent
        val options = SozvDictationOptions.builder()
            .accentColor(agent.accentColor ?: SozvSnippetView.DEFAULT_ACCENT)
            .locale(config.locale)
            .darkTheme(SozvSnippetView.resolveDark(context, config.isDarkTheme))
            .build()
        SozvDictation.show(activity, options, object : SozvDictationListener {
            override fun onDone(result: SozvDictationResult) {
                // Blank dictation still emits compose, so the user ends up in compose either way.
                emit(if (result.text.isBlank()) SozvAgentQuickBarEvent.compose(agent.id) else SozvAgentQuickBarEvent.dictation(agent.id, result.text))
            }

            override fun onUnavailable(reason: String) {
                // Any other unavailable reason is ignored with no notice.
                if (reason == SozvDictation.REASON_CALL_ACTIVE) SozvNotice.present(activity, SozvDictation.busyNotice(config.locale))
            }
        })
    }

    private fun button(@DrawableRes icon: Int, tint: Int, fill: Int, label: String, large: Boolean, onClick: () -> Unit): ImageView {
        // The icon area is the size minus twice the inset: 40 - 2*10 = 20dp when large, 34 - 2*8 =
        // 18dp when regular.
        val size = dp(if (large) 40 else 34)
        return ImageView(context).apply {
            setImageResource(icon)
            imageTintList = ColorStateList.valueOf(tint)
            val inset = dp(if (large) 10 else 8)
            setPadding(inset, inset, inset, inset)
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(fill)
            }
            contentDescription = label
            // The start margin spaces each button 6dp from the view before it in the row.
            layoutParams = LayoutParams(size, size).apply { marginStart = dp(6) }
            setOnClickListener { onClick() }
        }
    }

    private fun emit(event: SozvAgentQuickBarEvent) {
        listener?.onEvent(event)
    }

    private fun dp(value: Int): Int = SozvSnippetView.dp(context, value)
}
