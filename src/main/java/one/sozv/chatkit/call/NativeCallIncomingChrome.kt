/*
 * Adds incoming-call decoration to an existing call screen layout. Construction inserts a video
 * badge above the avatar and a two-column quick-action row above the decision buttons, restyles
 * those buttons, and attaches a ring drawable to the container's overlay. render is called on
 * state updates: it sets texts and visibility, swaps the accept icon, and starts or cancels a
 * repeating animator whose phase drives the ring drawable. The drawable asks for the avatar's
 * centre and radius at every draw, so the rings follow the avatar when layout changes. release
 * cancels the animator and detaches the drawable from the overlay.
 */
package one.sozv.chatkit.call

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import one.sozv.chatkit.R

/**
 * Native-only chrome shown while a call is being received: pulsing rings
 * drawn around the call screen's own avatar, a glassy video badge, and a
 * quick-action strip (remind me, message) placed between the centred avatar
 * and the decision buttons' row. Pure appearance + callbacks.
 */
class NativeCallIncomingChrome(
    private val centerContainer: LinearLayout,
    private val avatarView: View,
    private val actionsRow: LinearLayout,
    private val rejectAction: LinearLayout,
    private val acceptAction: LinearLayout,
    private val rejectCircle: FrameLayout,
    private val acceptCircle: FrameLayout,
    private val acceptIcon: ImageView?,
    private val onRemind: () -> Unit,
    private val onMessage: () -> Unit,
) {
    /**
     * Captions passed to render: video goes on the badge, while remind and message become the
     * quick-action captions and their content descriptions.
     */
    data class Labels(val video: String, val remind: String, val message: String)

    /**
     * Declared before rings because property initializers run in order and dp reads context;
     * moving it below would make dp see null.
     */
    private val context: Context = centerContainer.context

    /**
     * The lambda is evaluated inside draw, so the avatar position is read at paint time, not here.
     */
    private val rings = PulseRingsDrawable(strokeWidth = dp(1.5f).toFloat()) { avatarCenter() }
    /**
     * Null whenever the rings are not animating; startRings relies on this to avoid running two
     * animators.
     */
    private var ringAnimator: ValueAnimator? = null

    private val videoBadge: TextView
    private val quickRow: LinearLayout
    private val remindColumn: LinearLayout
    private val messageColumn: LinearLayout

    /**
     * Reused buffers for getLocationInWindow, filled on every draw instead of allocating new
     * arrays.
     */
    private val avatarPos = IntArray(2)
    private val containerPos = IntArray(2)

    init {
        // Rings are painted onto the container's overlay, centred on the
        // slot the avatar view actually occupies.
        centerContainer.overlay.add(rings)
        // Ring bounds track every relayout of the container, including the first one.
        centerContainer.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            placeRings()
        }

        // The video badge is inserted directly above the avatar; the quick
        // strip is inserted just above the action row.
        val avatarIndex = centerContainer.indexOfChild(avatarView)
            .coerceAtLeast(0)

        videoBadge = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            setTypeface(Typeface.DEFAULT_BOLD)
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setPadding(dp(10f), dp(4f), dp(10f), dp(4f))
            compoundDrawablePadding = dp(5f)
            background = GradientDrawable().apply {
                cornerRadius = dp(12f).toFloat()
                // Alpha 96 of 255 gives a dark glass that lets the background show through.
                setColor(ColorUtils.setAlphaComponent(Color.BLACK, 96))
                setStroke(dp(1f), ColorUtils.setAlphaComponent(Color.WHITE, 46))
            }
            // Video glyph, tinted white so it reads against the dark glass.
            context.getDrawable(R.drawable.ic_native_video_fill)?.mutate()
                ?.let { glyph ->
                    glyph.setTint(Color.WHITE)
                    // setCompoundDrawables uses the drawable's own bounds, so they must be set
                    // here or the glyph has zero size.
                    glyph.setBounds(0, 0, dp(13f), dp(13f))
                    setCompoundDrawables(glyph, null, null, null)
                }
            // Stays hidden until render sees a ringing video call.
            visibility = View.GONE
        }
        // Inserting at the avatar's index pushes the avatar down one slot, so the badge sits above
        // it. If avatarView is not a child, indexOfChild gives -1, and coerceAtLeast(0) places the
        // badge first.
        centerContainer.addView(videoBadge, avatarIndex, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            bottomMargin = dp(14f)
        })

        quickRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            visibility = View.GONE
        }
        remindColumn = quickColumn(R.drawable.ic_native_clock_history) { onRemind() }
        messageColumn = quickColumn(R.drawable.ic_native_chat) { onMessage() }
        // Two fixed 120dp columns, matching the width of the decision buttons below.
        quickRow.addView(remindColumn, LinearLayout.LayoutParams(dp(120f),
            LinearLayout.LayoutParams.WRAP_CONTENT))
        quickRow.addView(messageColumn, LinearLayout.LayoutParams(dp(120f),
            LinearLayout.LayoutParams.WRAP_CONTENT))
        (actionsRow.parent as? ViewGroup)?.let { parent ->
            val rowIndex = parent.indexOfChild(actionsRow)
            // Inserted at the row's own index so the strip lands directly above it. When
            // actionsRow has no parent, the strip is never attached, yet render still toggles its
            // visibility.
            parent.addView(quickRow, rowIndex, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                bottomMargin = dp(14f)
            })
        }

        // Replaces any existing padding on the row with only a 6dp bottom inset.
        actionsRow.background = null
        actionsRow.setPadding(0, 0, 0, dp(6f))

        // Make the column widths explicit so the buttons line up with the
        // quick-action columns above.
        for (button in listOf(rejectAction, acceptAction)) {
            // The cast requires LinearLayout params on the buttons; any other type throws
            // ClassCastException here.
            val lp = button.layoutParams as LinearLayout.LayoutParams
            lp.width = dp(120f)
            // With the margin zeroed, the two 120dp buttons line up under the two 120dp
            // quick-action columns.
            lp.marginStart = 0
            button.layoutParams = lp
        }
        // Decision buttons: 64dp rounded squares in the reject/accept colours.
        listOf(rejectCircle to REJECT_COLOR, acceptCircle to ACCEPT_COLOR).forEach { (circle, color) ->
            circle.layoutParams = circle.layoutParams.apply {
                width = dp(64f)
                height = dp(64f)
            }
            // A 20dp corner on a 64dp square gives rounded squares, not circles.
            circle.background = GradientDrawable().apply {
                cornerRadius = dp(20f).toFloat()
                setColor(color)
            }
        }
    }

    /**
     * Repaint for the current call state. Idempotent: safe to call from
     * every status update; once the call is no longer ringing it stops the
     * rings and hides the extras.
     */
    fun render(ringing: Boolean, isVideo: Boolean, canMessage: Boolean, labels: Labels) {
        videoBadge.text = labels.video
        // The badge shows only while ringing and only for video calls.
        videoBadge.visibility = if (ringing && isVideo) View.VISIBLE else View.GONE

        (remindColumn.getChildAt(1) as TextView).text = labels.remind
        (messageColumn.getChildAt(1) as TextView).text = labels.message
        // getChildAt(1) above is the caption, because quickColumn adds the round button first. The
        // description goes on the column because the column is the clickable view.
        remindColumn.contentDescription = labels.remind
        messageColumn.contentDescription = labels.message
        // GONE collapses the message column, so the centred row then holds the remind column
        // alone.
        messageColumn.visibility = if (canMessage) View.VISIBLE else View.GONE
        // When not ringing, the whole strip hides regardless of canMessage.
        quickRow.visibility = if (ringing) View.VISIBLE else View.GONE

        acceptIcon?.setImageResource(
            if (isVideo) R.drawable.ic_native_video_fill else R.drawable.ic_native_phone_fill
        )
        rings.color = if (isVideo) VIDEO_RING_COLOR else AUDIO_RING_COLOR
        rings.visible = ringing
        if (ringing) startRings() else stopRings()
        // Runs even when stopping; the redraw then hits draw's early return, which clears the
        // rings from the overlay.
        placeRings()
    }

    /**
     * Stopping first ends the update listener's redraws before the drawable leaves the overlay.
     */
    fun release() {
        stopRings()
        centerContainer.overlay.remove(rings)
    }

    private fun startRings() {
        // Repeated render calls while ringing keep the running animator, so the pulse phase does
        // not jump back to 0.
        if (ringAnimator != null) return
        ringAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            // One pulse cycle takes 1800ms, with phase rising linearly from 0 to 1 and then
            // wrapping.
            duration = 1800L
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                rings.phase = it.animatedValue as Float
                rings.invalidateSelf()
            }
            start()
        }
    }

    private fun stopRings() {
        // The last phase value stays in the drawable, but a new animator overwrites it on its
        // first frame.
        ringAnimator?.cancel()
        ringAnimator = null
        rings.invalidateSelf()
    }

    /** The rings always occupy the container's full bounds (they may paint
     *  outside the centred stack). */
    private fun placeRings() {
        // The bounds span the whole container because the expanding rings reach 1.64 times the
        // avatar radius and can spill past the avatar's own area.
        rings.setBounds(0, 0, centerContainer.width, centerContainer.height)
        rings.invalidateSelf()
    }

    /** Ring centre + avatar radius in the container's coordinate space. */
    private fun avatarCenter(): FloatArray {
        // The difference of window positions gives the avatar's offset inside the container even
        // through nested parents. Example: avatar at (300, 500) and 120 wide, container at (0,
        // 200): centre (360, 360), radius 60.
        avatarView.getLocationInWindow(avatarPos)
        centerContainer.getLocationInWindow(containerPos)
        return floatArrayOf(
            (avatarPos[0] - containerPos[0]) + avatarView.width / 2f,
            (avatarPos[1] - containerPos[1]) + avatarView.height / 2f,
            avatarView.width / 2f,
        )
    }

    /** A quick-action column: frosted round button + caption underneath. */
    private fun quickColumn(iconRes: Int, onClick: () -> Unit): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            // The whole column, caption included, takes the tap and the focus.
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
            addView(FrameLayout(context).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(ColorUtils.setAlphaComponent(Color.WHITE, 36))
                    setStroke(dp(1f), ColorUtils.setAlphaComponent(Color.WHITE, 22))
                }
                addView(ImageView(context).apply {
                    setImageResource(iconRes)
                    setColorFilter(Color.WHITE)
                }, FrameLayout.LayoutParams(dp(20f), dp(20f), Gravity.CENTER))
            }, LinearLayout.LayoutParams(dp(44f), dp(44f)))
            addView(TextView(context).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
                setTextColor(Color.parseColor("#D7DDEB"))
                setTypeface(Typeface.DEFAULT_BOLD)
                gravity = Gravity.CENTER
                maxLines = 1
            }, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(6f) })
        }

    /**
     * toInt truncates the result: 1.5dp is 3px at density 2.0, but 2.25 becomes 2px at density
     * 1.5.
     */
    private fun dp(value: Float): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, value, context.resources.displayMetrics
    ).toInt()

    /**
     * Expanding, fading rings staggered half a cycle apart, plus one faint
     * static outer ring.
     */
    private class PulseRingsDrawable(
        private val strokeWidth: Float,
        private val center: () -> FloatArray,
    ) : Drawable() {
        // Written by the animator in the range 0 to 1; it only takes effect after invalidateSelf.
        var phase = 0f
        var visible = false
        var color: Int = AUDIO_RING_COLOR
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
        // Cached by draw so that ring can use them without taking more arguments.
        private var cx = 0f
        private var cy = 0f
        private var radius = 0f

        override fun draw(canvas: Canvas) {
            if (!visible) return
            val c = center()
            cx = c[0]
            cy = c[1]
            radius = c[2]
            // The avatar has zero width before its first layout, so nothing is drawn until then.
            if (radius <= 0f) return
            paint.strokeWidth = strokeWidth
            // The faint static outer ring.
            ring(canvas, radius * 1.22f, 0.34f)
            // Two expanding rings, staggered half a cycle apart.
            val offsets = floatArrayOf(0f, 0.5f)
            for (offset in offsets) {
                // Example at phase 0.7: the first ring has p 0.7, radius 1.514x and alpha 0.09;
                // the second has p 0.2, radius 1.304x and alpha 0.24.
                val p = (phase + offset) % 1f
                val r = radius * (1.22f + 0.42f * p)
                val a = (1f - p) * 0.30f
                ring(canvas, r, a)
            }
        }

        private fun ring(canvas: Canvas, r: Float, alpha: Float) {
            // The fraction is scaled and truncated: 0.34 becomes 86 and 0.30 becomes 76. The clamp
            // keeps the result within a valid channel.
            paint.color = ColorUtils.setAlphaComponent(
                color, (255 * alpha).toInt().coerceIn(0, 255)
            )
            canvas.drawCircle(cx, cy, r, paint)
        }

        // Alpha and colour filters from the host are ignored; only color and the computed ring
        // alphas apply.
        override fun setAlpha(alpha: Int) {}
        override fun setColorFilter(colorFilter: ColorFilter?) {}

        // Reported as translucent because the thin strokes cover only a small part of the bounds.
        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }

    companion object {
        val REJECT_COLOR = Color.parseColor("#E5484D")
        val ACCEPT_COLOR = Color.parseColor("#30A46C")
        val AUDIO_RING_COLOR = Color.parseColor("#BFD4FF")
        val VIDEO_RING_COLOR = Color.parseColor("#FFC79A")
    }
}
