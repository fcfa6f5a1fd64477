/*
 * Shows one snippet as a compact horizontal row: a tinted round icon, a bold one-line title, an
 * optional styled second line and a chevron, all colored from a light or dark palette. Callers
 * configure it through bind, which stores the snippet, colors, tap mode and listener and then
 * calls render; until then a tap does nothing because openDetail finds no snippet. render rebuilds
 * the background, ripple, icon, texts and accessibility description on every bind, with subtitle
 * building the second line. A tap goes through openDetail, which reports an "open" action to the
 * listener before optionally showing the detail sheet.
 */
package one.sozv.chatkit

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.graphics.ColorUtils

/**
 * SozvSnippetPinnedBar — компактный закреплённый бар машинки: иконка типа,
 * заголовок, строка «статус · подзаголовок» и шеврон. Тап открывает
 * detail-лист.
 */
public class SozvSnippetPinnedBar(context: Context) : LinearLayout(context) {
    /** Snippet, который сейчас показан в баре. */
    public var snippet: SozvSnippet? = null
        /**
         * Only bind can replace the snippet, so the shown content and this value stay in step.
         */
        private set

    /** Ручная тема бара; `null` — тема определяется по контексту. */
    public var isDarkTheme: Boolean? = null

    /**
     * Used by render for the icon circle and icon tint and passed on to the detail sheet; keeps
     * the default until the first bind.
     */
    private var accent: Int = SozvSnippetView.DEFAULT_ACCENT
    private var onAccent: Int = Color.WHITE
    /**
     * When false, a tap only reports "open" to the listener and shows no sheet.
     */
    private var opensDetail: Boolean = true
    private var listener: SozvSnippetActionListener? = null

    private val iconFrame = FrameLayout(context)
    private val iconView = ImageView(context)
    private val titleView = TextView(context)
    private val subtitleView = TextView(context)
    private val chevron = ImageView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(56)
        setPadding(dp(10), dp(8), dp(12), dp(8))
        isClickable = true
        isFocusable = true

        // The 17dp icon sits centered inside the 36dp frame, which render paints as a tinted
        // circle.
        iconFrame.addView(iconView, FrameLayout.LayoutParams(dp(17), dp(17), Gravity.CENTER))
        addView(iconFrame, LayoutParams(dp(36), dp(36)).apply { marginEnd = dp(10) })

        val texts =
            LinearLayout(context).apply {
                orientation = VERTICAL
                titleView.textSize = 14f
                titleView.typeface = Typeface.DEFAULT_BOLD
                titleView.includeFontPadding = false
                titleView.maxLines = 1
                titleView.isSingleLine = true
                titleView.ellipsize = TextUtils.TruncateAt.END
                subtitleView.textSize = 13f
                subtitleView.includeFontPadding = false
                subtitleView.maxLines = 1
                subtitleView.isSingleLine = true
                subtitleView.ellipsize = TextUtils.TruncateAt.END
                subtitleView.setPadding(0, dp(3), 0, 0)
                addView(titleView)
                addView(subtitleView)
            }
        // Zero width with weight 1 gives the text column all the space between icon and chevron,
        // so long titles are ellipsized instead of pushing the chevron out.
        addView(texts, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        // The drawable points left; render mirrors it with scaleX depending on layout direction.
        chevron.setImageResource(R.drawable.ic_native_chevron_left)
        // Decorative only; the bar's own contentDescription, set in render, carries the spoken
        // text.
        chevron.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        addView(
            chevron,
            LayoutParams(dp(14), dp(14)).apply { marginStart = dp(8) },
        )
        // The whole bar is the tap target.
        setOnClickListener { openDetail() }
    }

    /**
     * Привязать машинку с явным стилем.
     * [opensDetail] — открывать ли detail-лист по тапу.
     */
    public fun bind(
        snippet: SozvSnippet,
        accent: Int,
        onAccent: Int,
        opensDetail: Boolean,
        onAction: SozvSnippetActionListener?,
    ) {
        this.snippet = snippet
        this.accent = accent
        this.onAccent = onAccent
        this.opensDetail = opensDetail
        listener = onAction
        // render reads accent from the fields, so they must be assigned before this call.
        render(snippet)
    }

    /** Привязать с дефолтным стилем (акцент по умолчанию, detail по тапу). */
    public fun bind(
        snippet: SozvSnippet,
        onAction: SozvSnippetActionListener?,
    ) {
        bind(snippet, SozvSnippetView.DEFAULT_ACCENT, Color.WHITE, true, onAction)
    }

    /**
     * Открыть detail-лист закреплённой машинки (тап по бару). Слушатель
     * получает событие «open» до открытия листа.
     */
    public fun openDetail() {
        // No-op before the first bind.
        val current = snippet ?: return
        listener?.onAction(SozvSnippetAction("open", null, current.id))
        // The listener has already been told about the tap even when the sheet is disabled.
        if (!opensDetail) return
        SozvSnippetDetailSheet.show(
            context,
            current,
            accent,
            onAccent,
            isDarkTheme,
            listener,
        )
    }

    private fun render(sn: SozvSnippet) {
        // isDarkTheme is read here, so changing it after bind takes effect only on the next bind.
        val dark = SozvSnippetView.resolveDark(context, isDarkTheme)
        val p = SnippetPalette.of(dark)

        background = SozvSnippetView.rounded(p.cardFill, dp(20), p.cardStroke)
        // Ripple is primary at alpha 0x1F (31 of 255, about 12%); the rounded mask with the same
        // 20dp radius clips it to the card shape.
        foreground = RippleDrawable(
            ColorStateList.valueOf(ColorUtils.setAlphaComponent(p.primary, 0x1F)),
            null,
            SozvSnippetView.rounded(Color.WHITE, dp(20)),
        )

        iconFrame.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            // Alpha 56 of 255 (about 22%) in dark mode versus 36 (about 14%) in light mode.
            setColor(ColorUtils.setAlphaComponent(accent, if (p.isDark) 56 else 36))
        }
        iconView.setImageResource(SozvSnippetView.snippetIconRes(SozvSnippetView.kindIconName(sn)))
        // In dark mode the tint moves 25% toward white; for a black accent each channel becomes
        // 255 × 0.25 ≈ 64, giving 0xFF404040.
        iconView.imageTintList = ColorStateList.valueOf(
            if (p.isDark) ColorUtils.blendARGB(accent, Color.WHITE, 0.25f) else accent,
        )

        titleView.text = sn.title
        titleView.setTextColor(p.primary)

        val sub = subtitle(sn, p)
        subtitleView.text = sub
        subtitleView.setTextColor(p.secondary)
        // Hidden when subtitle returns null, leaving only the title line.
        subtitleView.visibility = if (sub == null) GONE else VISIBLE

        chevron.imageTintList = ColorStateList.valueOf(p.secondary)
        // Flipped with -1 in left-to-right layouts; in right-to-left layouts the drawable keeps
        // its own left-pointing direction.
        chevron.scaleX = if (layoutDirection == LAYOUT_DIRECTION_RTL) 1f else -1f

        // Null parts are dropped before joining; with no status and subtitle "12:30" in English
        // this reads "Pinned, <title>, 12:30".
        contentDescription =
            listOf(
                SozvSnippetStrings.t("pinned"),
                sn.title,
                sn.status?.text,
                sn.displaySubtitle,
            )
            .filterNotNull()
            .joinToString(", ")
    }

    /** 2-я строка: «статус · дата/ETA», статус цветом тона и жирным. */
    private fun subtitle(sn: SozvSnippet, p: SnippetPalette): CharSequence? {
        val status = sn.status
        // Fallback order: displaySubtitle, then time, then the route ETA.
        val text = sn.displaySubtitle ?: sn.time ?: sn.route?.eta
        if (status == null && text == null) return null
        return SpannableStringBuilder().apply {
            if (status != null) {
                append(status.text)
                // At this point the builder holds only the status text, so color and bold cover
                // just the status.
                setSpan(ForegroundColorSpan(p.tone(status.tone)), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(StyleSpan(Typeface.BOLD), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                // The separator appears only when both parts exist; status "Arriving" plus "5 min"
                // gives "Arriving · 5 min", with only "Arriving" styled.
                if (text != null) append(" · ")
            }
            if (text != null) append(text)
        }
    }

    private fun dp(value: Int): Int = SozvSnippetView.dp(context, value)
}
