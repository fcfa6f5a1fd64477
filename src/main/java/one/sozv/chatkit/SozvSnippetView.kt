package one.sozv.chatkit

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * The card of one [SozvSnippet]: kind icon, title, source, time, status, subtitle, order
 * number, route stops with ETA, a map of its points and the action buttons. Tapping the card
 * (when it opens the detail) reports `open` and opens [SozvSnippetDetailSheet].
 */
class SozvSnippetView(context: Context) : LinearLayout(context) {
    /** Manual theme; `null` follows the context. Read on the next [bind]. */
    var darkTheme: Boolean? = null

    /** The card is the body of the detail sheet, whose footer draws the primary action. */
    var detail: Boolean = false

    /** Hides the source and order lines (the full-screen sheet shows them in its header). */
    var hidesSource: Boolean = false

    /** Receives the card's actions; read at click time. */
    var actionListener: SozvSnippetActionListener? = null

    init {
        orientation = VERTICAL
    }

    /**
     * Draws [snippet]. [full] adds the order, route and map; [opensDetail] makes the card open
     * the detail sheet; [compact] tightens the card.
     */
    fun bind(
        snippet: SozvSnippet,
        accent: Int,
        onAccent: Int,
        full: Boolean,
        opensDetail: Boolean,
        compact: Boolean,
        onAction: SozvSnippetActionListener?,
    ) {
        actionListener = onAction
        removeAllViews()
        val dark = resolveDark(context, darkTheme)
        val p = SnippetPalette.of(dark)
        val pad = dp(if (compact) 10 else 14)
        setPadding(pad, pad, pad, pad)
        background = rounded(p.cardFill, dp(20), p.cardStroke)

        val header = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        header.addView(
            FrameLayout(context).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(ColorUtils.setAlphaComponent(accent, if (dark) 56 else 36))
                }
                addView(
                    ImageView(context).apply {
                        setImageResource(snippetIconRes(kindIconName(snippet)))
                        imageTintList = ColorStateList.valueOf(if (dark) ColorUtils.blendARGB(accent, Color.WHITE, 0.25f) else accent)
                    },
                    FrameLayout.LayoutParams(dp(17), dp(17), Gravity.CENTER),
                )
            },
            LayoutParams(dp(36), dp(36)).apply { marginEnd = dp(10) },
        )
        val texts = LinearLayout(context).apply { orientation = VERTICAL }
        texts.addView(text(snippet.title, if (compact) 14f else 15f, p.primary, true))
        snippet.source?.label?.takeUnless { hidesSource }?.let { texts.addView(text(it, 12f, p.secondary)) }
        header.addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        snippet.time?.let { header.addView(text(it, 12f, p.secondary), LayoutParams(-2, -2).apply { marginStart = dp(8) }) }
        addView(header)

        snippet.status?.let { s ->
            val tone = p.tone(s.tone)
            addView(
                text(s.text, 12f, tone, true).apply {
                    background = rounded(ColorUtils.setAlphaComponent(tone, 36), dp(10))
                    setPadding(dp(8), dp(3), dp(8), dp(3))
                },
                LayoutParams(-2, -2).apply { topMargin = dp(10) },
            )
        }
        snippet.displaySubtitle?.let { addView(text(it, 14f, p.primary), below(8)) }

        if (full) {
            snippet.orderNumber?.takeUnless { hidesSource }?.let {
                addView(text(SozvSnippetStrings.t("order_no") + it, 12f, p.secondary), below(6))
            }
            snippet.route?.let { r ->
                // A start without a label is where the user stands.
                r.from?.let { addView(stop(POINT_A, it.label ?: SozvSnippetStrings.t("current_location"), p), below(8)) }
                r.to?.label?.let { addView(stop(POINT_B, it, p), below(6)) }
                r.eta?.let { addView(text(it, 13f, p.secondary, true), below(6)) }
            }
            // The ride sheet draws its own map above the body.
            if (mapPointOf(snippet) != null && !(detail && snippet.type == SozvSnippet.Type.RIDE)) {
                addView(
                    FrameLayout(context).apply {
                        background = rounded(p.mapFill, dp(14))
                        clipToOutline = true
                        outlineProvider = ViewOutlineProvider.BACKGROUND
                        addView(
                            SnippetMapView(context).apply {
                                setSnippet(snippet, accent, onAccent, dark, typeIconName(snippet.type))
                            },
                            FrameLayout.LayoutParams(-1, -1),
                        )
                    },
                    LayoutParams(-1, dp(if (compact) 120 else 150)).apply { topMargin = dp(10) },
                )
            }
        }

        // In the sheet the primary action sits in the footer.
        val primary = if (detail) primaryAction(snippet) else null
        for (action in snippet.actions) {
            if (action === primary) continue
            addView(button(snippet, action, accent, onAccent, p), below(8))
        }

        if (opensDetail && !detail) {
            val open = SozvSnippet.Action("open", SozvSnippetStrings.t("details"), SozvSnippet.Style.SECONDARY, null, null)
            addView(text(open.title, 13f, accent, true), below(10))
            setOnClickListener { performAction(context, snippet, open, accent, onAccent, darkTheme, actionListener) }
        } else {
            setOnClickListener(null)
            isClickable = false
        }
    }

    private fun button(
        snippet: SozvSnippet,
        action: SozvSnippet.Action,
        accent: Int,
        onAccent: Int,
        p: SnippetPalette,
    ): View {
        val fill = if (action.style == SozvSnippet.Style.PRIMARY) accent else p.buttonFill
        val foreground = when (action.style) {
            SozvSnippet.Style.PRIMARY -> onAccent
            SozvSnippet.Style.DANGER -> p.tone(SozvSnippet.Tone.BAD)
            SozvSnippet.Style.SECONDARY -> p.primary
        }
        return text(action.title, 15f, foreground, true).apply {
            gravity = Gravity.CENTER
            minHeight = dp(44)
            setPadding(dp(14), dp(8), dp(14), dp(8))
            background = rounded(fill, dp(14), if (action.style == SozvSnippet.Style.PRIMARY) null else p.buttonStroke)
            actionIconName(action)?.let { name ->
                ContextCompat.getDrawable(context, snippetIconRes(name))?.mutate()?.let { d ->
                    d.setTint(foreground)
                    d.setBounds(0, 0, dp(16), dp(16))
                    setCompoundDrawablesRelative(d, null, null, null)
                    compoundDrawablePadding = dp(8)
                }
            }
            setOnClickListener { performAction(context, snippet, action, accent, onAccent, darkTheme, actionListener) }
        }
    }

    private fun stop(color: Int, label: String, p: SnippetPalette): View =
        LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(
                View(context).apply { background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) } },
                LayoutParams(dp(8), dp(8)).apply { marginEnd = dp(8) },
            )
            addView(text(label, 13f, p.primary))
        }

    private fun text(value: String, sp: Float, color: Int, bold: Boolean = false): TextView =
        TextView(context).apply {
            text = value
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
            setTextColor(color)
            includeFontPadding = false
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }

    private fun below(topDp: Int) = LayoutParams(-1, -2).apply { topMargin = dp(topDp) }

    private fun dp(value: Int): Int = dp(context, value)

    companion object {
        /** The SDK's default accent. */
        const val DEFAULT_ACCENT: Int = 0xFF5A82EA.toInt()

        /** Colour of a route's start. */
        const val POINT_A: Int = 0xFF1F9D57.toInt()

        /** Colour of a route's end. */
        const val POINT_B: Int = 0xFFD2485B.toInt()

        fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density).roundToInt()

        /** A rounded rectangle, with a 1dp [stroke] when given. */
        fun rounded(fill: Int, radiusPx: Int, stroke: Int? = null): Drawable =
            GradientDrawable().apply {
                cornerRadius = radiusPx.toFloat()
                setColor(fill)
                stroke?.let { setStroke(max(1, Resources.getSystem().displayMetrics.density.roundToInt()), it) }
            }

        /** An explicit flag wins; otherwise the context's night mode. */
        fun resolveDark(context: Context, isDarkTheme: Boolean?): Boolean =
            isDarkTheme ?: ((context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)

        /** The first primary action, else the first action. */
        fun primaryAction(snippet: SozvSnippet): SozvSnippet.Action? =
            snippet.actions.firstOrNull { it.style == SozvSnippet.Style.PRIMARY } ?: snippet.actions.firstOrNull()

        /** What the map centres on: the map point, else the route's end, else its start. */
        fun mapPointOf(snippet: SozvSnippet): Any? =
            snippet.map
                ?: snippet.route?.to?.takeIf { it.hasCoordinates }
                ?: snippet.route?.from?.takeIf { it.hasCoordinates }

        fun typeIconName(type: SozvSnippet.Type): String = when (type) {
            SozvSnippet.Type.RIDE -> "car"
            SozvSnippet.Type.ORDER -> "bag"
            SozvSnippet.Type.ROUTE -> "route"
            SozvSnippet.Type.STATUS -> "clock"
            SozvSnippet.Type.OTHER -> "info"
        }

        fun kindIconName(snippet: SozvSnippet): String = typeIconName(snippet.type)

        fun actionIconName(action: SozvSnippet.Action): String? = action.icon

        /** The drawable of an icon name; an unknown name gets the info icon, never 0. */
        @DrawableRes
        fun snippetIconRes(name: String): Int = when (name) {
            "car" -> R.drawable.ic_native_audio_car
            "bag" -> R.drawable.ic_sozv_snippet_bag
            "route" -> R.drawable.ic_sozv_snippet_route
            "clock" -> R.drawable.ic_native_clock_history
            "phone" -> R.drawable.ic_native_phone_fill
            "chat" -> R.drawable.ic_native_chat
            "check" -> R.drawable.ic_native_checkmark
            "close" -> R.drawable.ic_native_xmark
            "pin" -> R.drawable.ic_native_pin_top
            else -> R.drawable.ic_sozv_snippet_info
        }

        /**
         * Reports [action] to [listener]; `open` then opens the detail sheet unless it already
         * shows this snippet.
         */
        fun performAction(
            context: Context,
            snippet: SozvSnippet,
            action: SozvSnippet.Action,
            accent: Int,
            onAccent: Int,
            isDarkTheme: Boolean?,
            listener: SozvSnippetActionListener?,
        ) {
            listener?.onAction(SozvSnippetAction(action.id, action.payload, snippet.id))
            if (action.id == "open" && !SozvSnippetDetailSheet.isShowing(snippet.id)) {
                SozvSnippetDetailSheet.show(context, snippet, accent, onAccent, isDarkTheme, listener)
            }
        }
    }
}
