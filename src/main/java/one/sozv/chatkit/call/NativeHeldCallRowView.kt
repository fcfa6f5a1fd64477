/*
 * Builds one held-call row entirely in code: a pause glyph, the caller's name with a "waiting"
 * hint, Switch and Merge pill buttons, and, in strip mode, an end button. The inStrip flag picks a
 * compact borderless single-line layout or a padded two-line layout with its own background.
 * Clicks only forward to the nullable onSwitch, onMerge and onEnd callbacks, which callers assign.
 * bind fills the texts, localized labels, accessibility descriptions and Merge state from a
 * NativeHeldCallState, and can be called again to refresh the row.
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
import one.sozv.chatkit.R
import one.sozv.chatkit.call.dpf as px
import one.sozv.chatkit.call.oval as circle
import one.sozv.chatkit.call.roundRect as pill

/** One held-call row: glyph, caller, "waiting" hint, Switch + Merge actions.
 *  Outside the strip it sits on a dark pill background. */
class NativeHeldCallRowView(context: Context, private val inStrip: Boolean = false) : LinearLayout(context) {

    /**
     * Invoked by the Switch pill's click listener; while null, a click does nothing.
     */
    var onSwitch: (() -> Unit)? = null
    var onMerge: (() -> Unit)? = null

    /**
     * The setter also shows or hides the end button, so it starts hidden until a non-null callback
     * is assigned. Outside the strip endView is null, so assigning only stores the callback.
     */
    var onEnd: (() -> Unit)? = null
        set(value) { field = value; endView?.visibility = if (value != null) VISIBLE else GONE }

    private val nameView = TextView(context)
    private val waitingView = TextView(context)
    private val switchView: LinearLayout
    private val switchLabel: TextView
    private val mergeView: LinearLayout
    private val mergeLabel: TextView
    /**
     * Non-null only when inStrip is true.
     */
    private val endView: FrameLayout?

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        if (inStrip) {
            // Borderless compact row.
            setPadding(0, context.px(6f), 0, context.px(2f))
        } else {
            setPadding(context.px(12f), context.px(8f), context.px(10f), context.px(8f))
            background = pill(Color.parseColor("#F2172956"), context.px(18f).toFloat())
        }

        // Pause glyph in a circle: white on dark in the strip, held tint otherwise.
        val glyph = if (inStrip) {
            FrameLayout(context).apply {
                background = circle(Color.parseColor("#1CFFFFFF"))
                addView(
                    ImageView(context).apply {
                        setImageResource(R.drawable.ic_native_pause_fill)
                        setColorFilter(0xFFFFFFFF.toInt())
                    },
                    FrameLayout.LayoutParams(context.px(15f), context.px(15f), Gravity.CENTER),
                )
            }
        } else {
            FrameLayout(context).apply {
                background = circle(HoldPalette.heldTintBg)
                addView(
                    ImageView(context).apply {
                        setImageResource(R.drawable.ic_native_pause_fill)
                        setColorFilter(HoldPalette.heldTint)
                    },
                    FrameLayout.LayoutParams(context.px(13f), context.px(13f), Gravity.CENTER),
                )
            }
        }
        // The glyph is px(34f) square in the strip and px(26f) otherwise, wrapping a px(15f) or
        // px(13f) icon.
        addView(
            glyph,
            LayoutParams(context.px(if (inStrip) 34f else 26f), context.px(if (inStrip) 34f else 26f)),
        )

        // Strip: single row (phone icon + name + " · waiting"); otherwise two lines.
        val textColumn = LinearLayout(context).apply {
            orientation = if (inStrip) HORIZONTAL else VERTICAL
            gravity = Gravity.CENTER_VERTICAL
        }
        if (inStrip) {
            textColumn.addView(
                ImageView(context).apply {
                    setImageResource(R.drawable.ic_native_phone_fill)
                    setColorFilter(HoldPalette.secondary)
                },
                LinearLayout.LayoutParams(context.px(14f), context.px(14f)).apply {
                    rightMargin = context.px(5f)
                },
            )
        }
        nameView.apply {
            textSize = if (inStrip) 12.5f else 13f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(0xFFFFFFFF.toInt())
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        waitingView.apply {
            textSize = if (inStrip) 10.5f else 11f
            setTextColor(HoldPalette.heldTint)
            maxLines = 1
        }
        // These assignments run after the shared setup above, so in the strip both texts end up at
        // 14f and the hint becomes bold as well.
        if (inStrip) {
            nameView.textSize = 14f
            waitingView.textSize = 14f
            waitingView.setTypeface(waitingView.typeface, Typeface.BOLD)
            textColumn.addView(nameView, LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            textColumn.addView(waitingView, LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            // The name gets a maxWidth computed from the free space left next to
            // the hint, so it only ellipsizes when the room runs out.
            // Recomputed on every layout.
            textColumn.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
                val waitingWidth =
                    waitingView.paint.measureText(waitingView.text?.toString() ?: "").toInt() + context.px(2f)
                // px(19f) covers the phone icon (px(14f)) plus its px(5f) margin. For example, if
                // v.width is 300, px(19f) is 19 and waitingWidth is 80, the name gets at most 201.
                // The result never drops below px(40f).
                val maxNameWidth = (v.width - context.px(19f) - waitingWidth).coerceAtLeast(context.px(40f))
                // Without this check, each requestLayout would trigger another layout pass and
                // another request. Once the width stops changing, the next pass finds the same
                // value and stops. The request is posted rather than made directly because this
                // runs during a layout pass.
                if (nameView.maxWidth != maxNameWidth) {
                    nameView.maxWidth = maxNameWidth
                    v.post { nameView.requestLayout() }
                }
            }
        } else {
            // Two lines: name above the hint.
            textColumn.addView(nameView)
            textColumn.addView(waitingView)
        }
        // A zero width with weight 1 gives the text column whatever space the glyph and the
        // wrap-content buttons leave, so a long name shrinks instead of pushing the buttons off
        // the row.
        addView(textColumn, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
            leftMargin = context.px(8f)
        })

        // Switch: outlined pill. Merge: filled merge-colored pill.
        val (sView, sLabel) = pillButton(R.drawable.ic_native_phone_fill, merge = false) {
            onSwitch?.invoke()
        }
        // Assigned here because these vals are declared without initializers and must be set once
        // in init.
        switchView = sView
        switchLabel = sLabel
        // The people icon and merge = true give this pill the filled merge color instead of the
        // outlined style.
        val (mView, mLabel) = pillButton(R.drawable.ic_native_people_fill, merge = true) {
            onMerge?.invoke()
        }
        mergeView = mView
        mergeLabel = mLabel
        addView(switchView, LayoutParams(LayoutParams.WRAP_CONTENT, context.px(30f)).apply {
            leftMargin = context.px(6f)
        })
        addView(mergeView, LayoutParams(LayoutParams.WRAP_CONTENT, context.px(30f)).apply {
            leftMargin = context.px(6f)
        })

        // Strip: red end button, shown only while onEnd is set.
        endView = if (inStrip) {
            FrameLayout(context).apply {
                background = circle(HoldPalette.decline)
                contentDescription = NativeCallL10n.t("End")
                visibility = GONE
                isClickable = true
                isFocusable = true
                setOnClickListener { onEnd?.invoke() }
                addView(
                    ImageView(context).apply {
                        setImageResource(R.drawable.ic_native_phone_down_fill)
                        setColorFilter(0xFFFFFFFF.toInt())
                    },
                    FrameLayout.LayoutParams(context.px(16f), context.px(16f), Gravity.CENTER),
                )
                // The button adds itself to the row inside its own apply block, so it becomes the
                // last child, after Merge.
                this@NativeHeldCallRowView.addView(
                    this,
                    LinearLayout.LayoutParams(context.px(34f), context.px(34f)).apply {
                        leftMargin = context.px(6f)
                    },
                )
            }
        } else null
    }

    /**
     * Returns both the clickable container and its label, because bind sets the localized label
     * text later and the container needs its own visibility, alpha and description.
     */
    private fun pillButton(
        icon: Int,
        merge: Boolean,
        action: () -> Unit,
    ): Pair<LinearLayout, TextView> {
        val label = TextView(context).apply {
            textSize = 12f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(0xFFFFFFFF.toInt())
            maxLines = 1
            includeFontPadding = false
        }
        val btn = LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(context.px(10f), 0, context.px(11f), 0)
            // Merge pills are filled with HoldPalette.merge. The other style draws pillBg with a
            // px(1f) stroke in pillStroke.
            background = if (merge) pill(HoldPalette.merge, context.px(15f).toFloat())
            else pill(
                HoldPalette.pillBg, context.px(15f).toFloat(),
                HoldPalette.pillStroke, context.px(1f),
            )
            isClickable = true
            isFocusable = true
            setOnClickListener { action() }
            addView(
                ImageView(context).apply {
                    setImageResource(icon)
                    setColorFilter(0xFFFFFFFF.toInt())
                },
                LinearLayout.LayoutParams(context.px(13f), context.px(13f)),
            )
            addView(label, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                leftMargin = context.px(5f)
            })
        }
        return btn to label
    }

    /**
     * Merge visibility depends on three inputs. showMerge = false hides it in both modes. In the
     * strip, canMerge = false also hides it. Outside the strip, canMerge = false leaves it visible
     * at alpha 0.45, for example with showMerge true.
     */
    fun bind(held: NativeHeldCallState, locale: String?, canMerge: Boolean, showMerge: Boolean = true) {
        // Strip rows show Merge only when merging is possible.
        mergeView.visibility = if (showMerge && (!inStrip || canMerge)) VISIBLE else GONE
        nameView.text = held.name
        // In the strip the hint sits on the same line as the name, so it gets a leading separator.
        waitingView.text = if (inStrip) " · ${NativeCallL10n.t("waiting", locale)}"
        else NativeCallL10n.t("waiting", locale)
        switchLabel.text = NativeCallL10n.t("Switch", locale)
        mergeLabel.text = NativeCallL10n.t("Merge", locale)
        // Including the name makes the spoken description "Switch: <name>" rather than the bare
        // label.
        switchView.contentDescription =
            "${switchLabel.text}: ${held.name}"
        mergeView.contentDescription = mergeLabel.text
        // A visible Merge button is dimmed when merging isn't possible.
        mergeView.alpha = if (canMerge) 1f else 0.45f
        // Describes the whole row to accessibility services as the caller's name followed by the
        // localized "On hold".
        contentDescription = "${held.name} · ${NativeCallL10n.t("On hold", locale)}"
    }
}
