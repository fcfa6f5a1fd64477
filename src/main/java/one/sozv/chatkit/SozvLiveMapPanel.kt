/*
 * Provides a resizable bottom panel that holds the live map, a compact title bar used when
 * collapsed, a drag handle and a stop button. The panel's height lives only in its
 * layoutParams.height. Each detent height is computed from containerHeight, bottomInset and a
 * fixed top overlap band. Dragging the handle writes the height directly, and releasing it either
 * snaps to the nearest detent or, for a tap, cycles to the next one. dispatchDraw cuts the top
 * overlap band out of everything the children draw, so content in that band is never seen. Height
 * changes only take effect once the view has layout params.
 */
package one.sozv.chatkit

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.abs
import kotlin.math.max

/**
 * Draggable map panel with bottom-sheet detents (collapsed, medium, large)
 * that snaps to the nearest one on release.
 */
internal class SozvLiveMapPanel(context: Context) : FrameLayout(context) {

    enum class Detent { COLLAPSED, MEDIUM, LARGE }
    val map = SozvLiveMapView(context)
    /**
     * Invoked by the stop button's click listener.
     */
    var onStop: (() -> Unit)? = null
    /**
     * Changed only through setDetent. bind also reads it to keep the stop button hidden while
     * collapsed.
     */
    var detent: Detent = Detent.MEDIUM
        private set

    /**
     * Setting this re-applies the current detent's height at once without animation. It does
     * nothing until layout params exist.
     */
    var bottomInset: Int = 0
        set(value) { field = value; applyHeight(false) }
    /**
     * Read on each heightFor call, and setting it does not resize the panel. At 0, MEDIUM falls
     * back to its 220dp minimum and LARGE content becomes 0.
     */
    var containerHeight: Int = 0

    private val handleZone = FrameLayout(context)
    private val collapsedBar = LinearLayout(context)
    private val collapsedTitle = TextView(context)
    private val collapsedSubtitle = TextView(context)
    val stopButton = TextView(context)

    /**
     * Both values are captured on ACTION_DOWN. Raw screen Y is used so that resizing the panel
     * during a drag does not shift the reference point.
     */
    private var dragStartY = 0f
    private var dragStartHeight = 0

    init {
        setWillNotDraw(false)
        addView(map, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        map.topInsetPx = dp(54f)

        collapsedBar.orientation = LinearLayout.VERTICAL
        collapsedBar.gravity = Gravity.CENTER_VERTICAL
        // The 34dp top padding keeps the collapsed text below the clipped OVERLAP_DP band.
        collapsedBar.setPadding(dp(18f).toInt(), dp(34f).toInt(), dp(18f).toInt(), 0)
        collapsedTitle.textSize = 14f
        collapsedTitle.typeface = Typeface.DEFAULT_BOLD
        collapsedTitle.maxLines = 1
        collapsedBar.addView(collapsedTitle)
        collapsedSubtitle.textSize = 12f
        collapsedSubtitle.maxLines = 1
        collapsedBar.addView(collapsedSubtitle)
        // Hidden at start because the panel begins in MEDIUM.
        collapsedBar.visibility = View.GONE
        addView(collapsedBar, LayoutParams(LayoutParams.MATCH_PARENT, dp(82f).toInt(), Gravity.TOP))

        val handle = View(context)
        handle.background = GradientDrawable().apply {
            cornerRadius = dp(3f)
            setColor(Color.WHITE)
            setStroke(1, Color.argb(60, 0, 0, 0))
        }
        handle.elevation = dp(2f)
        handleZone.addView(handle, LayoutParams(dp(40f).toInt(), dp(6f).toInt(), Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
            topMargin = dp(9f).toInt()
        })
        // The margin is OVERLAP_DP, so the grab zone starts right below the clipped band.
        addView(handleZone, LayoutParams(LayoutParams.MATCH_PARENT, dp(44f).toInt(), Gravity.TOP).apply {
            topMargin = dp(OVERLAP_DP).toInt()
        })
        // onHandleTouch always returns true, so the handle zone consumes the whole gesture.
        handleZone.setOnTouchListener { _, e -> onHandleTouch(e) }

        stopButton.textSize = 13f
        stopButton.typeface = Typeface.DEFAULT_BOLD
        stopButton.setTextColor(Color.parseColor("#F23D4D"))
        stopButton.gravity = Gravity.CENTER
        stopButton.setPadding(dp(12f).toInt(), 0, dp(12f).toInt(), 0)
        stopButton.background = GradientDrawable().apply {
            cornerRadius = dp(17f)
            setColor(Color.argb(235, 255, 255, 255))
        }
        stopButton.setOnClickListener { onStop?.invoke() }
        // Stays hidden until bind supplies a label.
        stopButton.visibility = View.GONE
        addView(stopButton, LayoutParams(LayoutParams.WRAP_CONTENT, dp(34f).toInt(), Gravity.TOP or Gravity.END).apply {
            topMargin = dp(36f).toInt()
            marginEnd = dp(12f).toInt()
        })
    }

    // Even-odd clip that cuts the top OVERLAP_DP band out of the panel,
    // with rounded edges at the band's bottom corners.
    private val chatNotch = android.graphics.Path()

    /**
     * Even-odd filling removes the area covered by both shapes, that is the strip from 0 to r
     * below the top edge. The only exception is the two bottom corners of the rounded rect, which
     * stay visible. The path is rebuilt on every draw, so it follows the current width and height.
     */
    override fun dispatchDraw(canvas: Canvas) {
        val r = dp(OVERLAP_DP)
        chatNotch.reset()
        chatNotch.fillType = android.graphics.Path.FillType.EVEN_ODD
        chatNotch.addRect(0f, 0f, width.toFloat(), height.toFloat(), android.graphics.Path.Direction.CW)
        chatNotch.addRoundRect(
            RectF(0f, -r, width.toFloat(), r),
            floatArrayOf(0f, 0f, 0f, 0f, r, r, r, r),
            android.graphics.Path.Direction.CW
        )
        // Saving and restoring confines the clip to the children's drawing.
        val n = canvas.save()
        canvas.clipPath(chatNotch)
        super.dispatchDraw(canvas)
        canvas.restoreToCount(n)
    }

    /**
     * A null stopLabel hides the button. The label text is kept, so a later setDetent decides
     * visibility from whether that text is empty.
     */
    fun bind(title: String, subtitle: String?, stopLabel: String?, dark: Boolean) {
        collapsedTitle.text = title
        collapsedTitle.setTextColor(if (dark) Color.WHITE else Color.parseColor("#162033"))
        collapsedSubtitle.text = subtitle.orEmpty()
        collapsedSubtitle.visibility = if (subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
        collapsedSubtitle.setTextColor(Color.parseColor(if (dark) "#B8C2D6" else "#718098"))
        collapsedBar.setBackgroundColor(Color.parseColor(if (dark) "#1C1F26" else "#ECEFF3"))
        stopButton.text = stopLabel.orEmpty()
        stopButton.visibility = if (stopLabel == null || detent == Detent.COLLAPSED) View.GONE else View.VISIBLE
    }

    /**
     * Example at density 2 with containerHeight 1000 and bottomInset 0. MEDIUM = max(440, 380) +
     * 48 = 488 and LARGE = 680 + 48 = 728. COLLAPSED = 116 + 48 = 164.
     */
    fun heightFor(d: Detent): Int {
        val content = when (d) {
            Detent.COLLAPSED -> dp(COLLAPSED_DP).toInt()
            Detent.MEDIUM -> max(dp(220f).toInt(), (containerHeight * 0.38f).toInt())
            Detent.LARGE -> (containerHeight * 0.68f).toInt()
        }
        return content + bottomInset + overlapPx
    }

    fun setDetent(d: Detent, animated: Boolean = true) {
        detent = d
        val collapsed = d == Detent.COLLAPSED
        // INVISIBLE rather than GONE keeps the map laid out while collapsed.
        map.visibility = if (collapsed) View.INVISIBLE else View.VISIBLE
        collapsedBar.visibility = if (collapsed) View.VISIBLE else View.GONE
        stopButton.visibility = if (collapsed || stopButton.text.isEmpty()) View.GONE else View.VISIBLE
        applyHeight(animated)
    }

    /**
     * Animates only when the current height is a positive pixel value. Zero or the negative
     * MATCH_PARENT and WRAP_CONTENT constants jump straight to the target. Each animation frame
     * reassigns layoutParams to trigger a relayout.
     */
    private fun applyHeight(animated: Boolean) {
        val target = heightFor(detent)
        val lp = layoutParams ?: return
        if (animated && lp.height > 0) {
            ValueAnimator.ofInt(lp.height, target).apply {
                duration = 220
                addUpdateListener {
                    val params = layoutParams ?: return@addUpdateListener
                    params.height = it.animatedValue as Int
                    layoutParams = params
                }
            }.start()
        } else {
            lp.height = target
            layoutParams = lp
        }
    }

    private fun onHandleTouch(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragStartY = e.rawY
                // Falls back to the computed detent height when no layout params are attached.
                dragStartHeight = layoutParams?.height ?: heightFor(detent)
                // Keeps a scrolling parent from taking over the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                // Dragging upward lowers rawY and grows the panel. The height may overshoot from
                // 10dp below COLLAPSED to 30dp above LARGE before snapping on release.
                val newH = (dragStartHeight - (e.rawY - dragStartY)).toInt()
                    .coerceIn(heightFor(Detent.COLLAPSED) - dp(10f).toInt(), heightFor(Detent.LARGE) + dp(30f).toInt())
                layoutParams?.let { it.height = newH; layoutParams = it }
                // Show the map as soon as the panel starts growing.
                if (detent == Detent.COLLAPSED && newH > heightFor(Detent.COLLAPSED) + dp(12f)) {
                    map.visibility = View.VISIBLE
                    collapsedBar.visibility = View.GONE
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Total movement under 6dp counts as a tap, and a collapsed panel opens to MEDIUM.
                // ACTION_CANCEL follows the same path, so a cancelled gesture still ends on a
                // detent.
                if (abs(e.rawY - dragStartY) < dp(6f)) {
                    // Tap on the grabber cycles MEDIUM -> LARGE -> MEDIUM.
                    val next = when (detent) {
                        Detent.COLLAPSED -> Detent.MEDIUM
                        Detent.MEDIUM -> Detent.LARGE
                        Detent.LARGE -> Detent.MEDIUM
                    }
                    setDetent(next, false)
                } else {
                    val h = layoutParams?.height ?: 0
                    // With the example heights 164, 488 and 728, a release at 650 is 486, 162 and
                    // 78 px away, so LARGE is chosen. Without layout params h is 0, which picks
                    // COLLAPSED.
                    val nearest = Detent.values().minByOrNull { abs(heightFor(it) - h) } ?: Detent.MEDIUM
                    setDetent(nearest, false)
                }
            }
        }
        return true
    }

    /**
     * Converts dp to pixels as a float. Callers truncate with toInt where an Int is needed.
     */
    private fun dp(v: Float) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics)

    /**
     * Truncated to whole pixels. heightFor adds it to every detent, and the handle zone is offset
     * by the same band.
     */
    val overlapPx: Int get() = dp(OVERLAP_DP).toInt()

    companion object {
        // Content height of the collapsed bar before the inset and overlap are added.
        const val COLLAPSED_DP = 58f
        const val OVERLAP_DP = 24f
    }
}
