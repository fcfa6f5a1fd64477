/*
 * Builds one participant tile for a call room entirely in code: a rounded frame holding an
 * optional video renderer at the back, a bottom shade, a centred initial avatar and name, a top
 * status badge, and top-right "more" and raised-hand circles. bind pushes a NativeRoomTileModel
 * into these views and switches the video stream, setSpeaking only redraws the border, and release
 * frees the renderer. The renderer and the peer and call ids it was attached with are kept
 * together, so that bindVideo and release detach from SozvCallRuntime the same stream they
 * attached.
 */
package one.sozv.chatkit.call

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.core.widget.ImageViewCompat
import one.sozv.chatkit.R
import org.webrtc.SurfaceViewRenderer

internal class NativeRoomTileView(
    context: Context,
    private val onMore: (String) -> Unit,
) : FrameLayout(context) {
    /**
     * One radius value rounds both the clip outline and the background drawable, so the border and
     * the clipped content line up.
     */
    private val radius = dpf(context, 18f).toFloat()
    private val avatarView = TextView(context)
    private val nameView = TextView(context)
    private val dotView = View(context)
    private val roleView = TextView(context)
    private val mutedIconView = ImageView(context)
    private val moreView = FrameLayout(context)
    private val handView = FrameLayout(context)
    private val shadeView = View(context)

    /**
     * These three fields move together: rendererPeerId and rendererCallId record what the renderer
     * is attached to, so rebinding can skip a no-op and detach the old stream first.
     */
    private var renderer: org.webrtc.SurfaceViewRenderer? = null
    private var rendererPeerId: String? = null
    private var rendererCallId: String? = null
    /**
     * Kept so the more-button click reads the peer id of the latest bind; before any bind it is
     * null and clicks do nothing.
     */
    private var model: NativeRoomTileModel? = null
    private var speaking = false

    init {
        // Clips every child, the video renderer included, to the rounded rectangle from the
        // outline provider below.
        clipToOutline = true
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: android.graphics.Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, radius)
            }
        }

        shadeView.background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(android.graphics.Color.TRANSPARENT, android.graphics.Color.parseColor("#4A000000")),
        )
        // Starts with zero height; onSizeChanged sets it to 45% of the tile once the size is
        // known.
        addView(
            shadeView,
            LayoutParams(LayoutParams.MATCH_PARENT, 0, Gravity.BOTTOM),
        )

        val center = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        avatarView.gravity = Gravity.CENTER
        avatarView.textSize = 24f
        avatarView.setTypeface(avatarView.typeface, android.graphics.Typeface.BOLD)
        avatarView.setTextColor(android.graphics.Color.WHITE)
        center.addView(avatarView, LinearLayout.LayoutParams(dpf(context, 64f), dpf(context, 64f)))
        nameView.textSize = 15f
        nameView.setTypeface(nameView.typeface, android.graphics.Typeface.BOLD)
        nameView.setTextColor(android.graphics.Color.WHITE)
        nameView.maxLines = 1
        nameView.ellipsize = android.text.TextUtils.TruncateAt.END
        nameView.gravity = Gravity.CENTER
        center.addView(nameView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dpf(context, 8f)
        })
        addView(center, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER).apply {
            leftMargin = dpf(context, 8f)
            rightMargin = dpf(context, 8f)
        })

        val badge = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        dotView.background = oval(android.graphics.Color.parseColor("#6BE69E"))
        badge.addView(dotView, LinearLayout.LayoutParams(dpf(context, 8f), dpf(context, 8f)))
        roleView.textSize = 10f
        roleView.setTypeface(roleView.typeface, android.graphics.Typeface.BOLD)
        roleView.letterSpacing = 0.04f
        roleView.isAllCaps = true
        roleView.setTextColor(android.graphics.Color.parseColor("#C7FFFFFF"))
        roleView.maxLines = 1
        roleView.ellipsize = android.text.TextUtils.TruncateAt.END
        badge.addView(roleView, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
            leftMargin = dpf(context, 6f)
        })
        mutedIconView.setImageResource(R.drawable.ic_native_microphone_slash)
        ImageViewCompat.setImageTintList(mutedIconView, ColorStateList.valueOf(android.graphics.Color.parseColor("#FF8A8A")))
        badge.addView(mutedIconView, LinearLayout.LayoutParams(dpf(context, 13f), dpf(context, 13f)))
        addView(badge, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP).apply {
            topMargin = dpf(context, 10f)
            leftMargin = dpf(context, 12f)
            rightMargin = dpf(context, 12f)
        })

        moreView.background = oval(android.graphics.Color.parseColor("#40000000"), android.graphics.Color.parseColor("#22FFFFFF"), dpf(context, 1f))
        val moreIcon = ImageView(context).apply {
            setImageResource(R.drawable.ic_native_more_horizontal)
            ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(android.graphics.Color.WHITE))
        }
        moreView.addView(moreIcon, LayoutParams(dpf(context, 16f), dpf(context, 16f), Gravity.CENTER))
        moreView.setOnClickListener {
            model?.peerId?.let(onMore)
        }
        // The more and hand circles share the top end corner; bind moves the hand's top margin so
        // it sits below the more button or takes its place.
        addView(moreView, LayoutParams(dpf(context, 30f), dpf(context, 30f), Gravity.TOP or Gravity.END).apply {
            topMargin = dpf(context, 6f)
            rightMargin = dpf(context, 6f)
        })

        handView.background = oval(android.graphics.Color.parseColor("#FFD27A"), android.graphics.Color.parseColor("#40FFD27A"), dpf(context, 3f))
        val handIcon = ImageView(context).apply {
            setImageResource(R.drawable.ic_native_hand_raised)
            ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(android.graphics.Color.parseColor("#3A2A00")))
        }
        handView.addView(handIcon, LayoutParams(dpf(context, 17f), dpf(context, 17f), Gravity.CENTER))
        addView(handView, LayoutParams(dpf(context, 30f), dpf(context, 30f), Gravity.TOP or Gravity.END).apply {
            topMargin = dpf(context, 36f)
            rightMargin = dpf(context, 8f)
        })
        // Draws the initial, non-speaking border, since speaking starts false.
        applyBorder()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val params = shadeView.layoutParams as? LayoutParams
        if (params != null) {
            // The shade grows with the tile, e.g. a 400 px tall tile gets a 180 px gradient.
            params.height = (h * 0.45f).toInt()
            shadeView.layoutParams = params
        }
        // The outline is built from the view's width and height, so it must be recomputed after a
        // resize or the clip keeps the old shape.
        invalidateOutline()
    }

    /**
     * Refreshes every view from the model on each call, so the same tile can be rebound to another
     * participant; only the video attachment is skipped when nothing changed.
     */
    fun bind(callId: String, next: NativeRoomTileModel, localeKey: String?) {
        model = next
        avatarView.text = nativeRoomInitial(next.name)
        // Ring colour is the participant colour at alpha 56 of 255, a faint halo around the solid
        // fill.
        avatarView.background = oval(next.color, ColorUtils.setAlphaComponent(next.color, 56), dpf(context, 6f))
        avatarView.alpha = if (next.muted) 0.6f else 1f
        nameView.text = next.name
        roleView.text = next.role
        dotView.background = oval(android.graphics.Color.parseColor(if (next.connected) "#6BE69E" else "#FAD15C"))
        mutedIconView.visibility = if (next.muted) VISIBLE else GONE
        moreView.visibility = if (next.showMore) VISIBLE else GONE
        moreView.contentDescription = NativeCallL10n.t("Participant", localeKey) + " " + next.name
        handView.visibility = if (next.handRaised) VISIBLE else GONE
        handView.contentDescription = NativeCallL10n.t("Hand raised", localeKey)
        (handView.layoutParams as? LayoutParams)?.let { params ->
            val target = dpf(context, if (next.showMore) 42f else 6f)
            if (params.topMargin != target) {
                params.topMargin = target
                handView.layoutParams = params
            }
        }
        // Only remote participants with video get a stream; passing null for self or no video
        // hides the renderer.
        bindVideo(callId, if (next.hasVideo && !next.isSelf) next.peerId else null)
    }

    fun setSpeaking(value: Boolean) {
        // Returns early so unchanged speaking updates don't allocate a new background drawable.
        if (speaking == value) return
        speaking = value
        applyBorder()
    }

    private fun applyBorder() {
        background = roundRect(
            android.graphics.Color.parseColor("#232A3B"),
            radius,
            android.graphics.Color.parseColor(if (speaking) "#70E69E" else "#14FFFFFF"),
            dpf(context, if (speaking) 1.5f else 1f),
        )
    }

    /**
     * Same peer and same call means the stream is already attached, so nothing is redone.
     */
    private fun bindVideo(callId: String, peerId: String?) {
        if (rendererPeerId == peerId && rendererCallId == callId) return
        val current = renderer
        val previousPeerId = rendererPeerId
        if (current != null && previousPeerId != null) {
            // Detaches with the call id recorded at attach time rather than the new one, so a call
            // switch detaches from the right call.
            SozvCallRuntime.detachParticipantRenderer(rendererCallId ?: callId, previousPeerId, current)
        }
        rendererPeerId = peerId
        rendererCallId = callId
        // The renderer is hidden but kept, so a later bind with video reuses it instead of
        // building a new surface.
        if (peerId == null) {
            current?.visibility = GONE
            return
        }
        // The renderer is created lazily once and inserted at index 0, so it sits behind the
        // shade, avatar and badges.
        val nextRenderer = current ?: SurfaceViewRenderer(context).also { view ->
            view.setZOrderMediaOverlay(false)
            view.setZOrderOnTop(false)
            SozvCallRuntime.configureRenderer(view, false)
            renderer = view
            addView(view, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        nextRenderer.visibility = VISIBLE
        SozvCallRuntime.attachParticipantRenderer(callId, peerId, nextRenderer)
    }

    fun release() {
        val current = renderer ?: return
        val previousPeerId = rendererPeerId
        if (previousPeerId != null) {
            SozvCallRuntime.detachParticipantRenderer(rendererCallId ?: "", previousPeerId, current)
        }
        rendererPeerId = null
        // A failing release is swallowed so the view is still removed and the field cleared.
        runCatching { current.release() }
        removeView(current)
        renderer = null
    }
}
