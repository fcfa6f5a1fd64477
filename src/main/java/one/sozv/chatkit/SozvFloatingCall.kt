/*
 * Builds and drives a draggable floating card for one ongoing call, with a header, an optional
 * video stage, a talk waveform, a legend and control buttons. The embedder calls render() with
 * each call snapshot or null, which refreshes labels, button states and the avatar, restarts a
 * once-per-second clock tick and binds or frees the video renderers. Video renderers are attached
 * only while the call has remote video, an attach callback exists, the widget is not released and
 * it is shown on screen; visibility, window attachment and focus callbacks on the root view re-run
 * that check. Dragging moves the root by translation, and letting go near the top edge calls
 * onPin. release() stops the tick and frees the video for good.
 */
package one.sozv.chatkit

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import one.sozv.chatkit.call.RoundedTextureVideoRenderer
import one.sozv.chatkit.call.SozvAudioRouteKind
import one.sozv.chatkit.call.SozvAudioRoutes

// Compact, draggable floating call widget driven by render(). The drag offset
// lives on the root's translation and is only clamped in the move handler.
class SozvFloatingCall(
    context: Context,
    private val controls: SozvCallControls,
    locale: () -> String? = { null },
    private val avatarFactory: ((displayName: String, avatarUrl: String?, sizeDp: Float) -> View?)? = null,
    // Called when the pin button is tapped or the widget is released near the top edge.
    private val onPin: () -> Unit,
) {
    private val ctx = context
    private var call: SozvOngoingCall? = null
    var callId: String? = null
        private set
    // Clock anchor: the call's elapsed seconds at the last render, paired with elapsedAtMs (the
    // monotonic time of that render), so the timer can advance between snapshots without new data.
    private var elapsedBase = 0
    private var elapsedAtMs = 0L
    private var connected = false
    // One-way flag set by release(); once true, no tick is posted again and syncVideo always frees
    // the renderers.
    private var released = false

    // Holds the last "name|url" pair used to build the avatar, so repeated renders with the same
    // caller leave the avatar view untouched.
    private var avatarKey: String? = null

    /** Top inset in px; releasing the widget above this plus 30dp calls onPin. */
    var topInset = 0

    // ── Mid-call video ──────────────────────────────────────────────────────
    private val ui = SozvCallChrome(context, locale)

    // Id of the call the renderers were last attached to; releaseVideo() passes it to the detach
    // callback and then clears it.
    private var videoCallId: String? = null
    private var remoteRenderer: RoundedTextureVideoRenderer? = null
    private var localRenderer: RoundedTextureVideoRenderer? = null

    // Audio-only width, captured the first time video starts and restored
    // when it ends.
    private var audioWidthPx: Int? = null

    // Removing the tick before anything else keeps at most one tick pending, since this method may
    // post a fresh one below.
    fun render(call: SozvOngoingCall?) {
        ui.relabel()
        val was = callId
        ui.mainHandler.removeCallbacks(tick)
        // A null call clears the state and lets syncVideo free any renderers, because wantsVideo()
        // is false without a call; the tick is not re-posted.
        if (call == null) {
            callId = null; this.call = null
            waveView.reset()
            syncVideo()
            return
        }
        callId = call.callId
        connected = call.isConnected
        // Negative elapsed values are clamped to zero so the clock never starts below 0:00.
        elapsedBase = call.elapsedSeconds.coerceAtLeast(0)
        elapsedAtMs = SystemClock.elapsedRealtime()
        this.call = call

        renderTitles()

        ui.applyMuteButton(muteIconView, call.isMuted)
        ui.applyToggleButton(videoIconView, call.isVideoEnabled,
            if (call.isVideoEnabled) "video_off" else "video_on")
        // Speaker button tracks the active route icon/state.
        val speakerState = SozvAudioRoutes.state(call.callId)
        val activeRoute = speakerState?.current
        // Without route state the icon falls back to the speaker kind when the call reports
        // speaker on, or to null otherwise.
        val activeKind = activeRoute?.kind ?: if (call.isSpeakerOn) SozvAudioRouteKind.SPEAKER else null
        speakerIconView.setImageResource(SozvAudioRoutes.iconRes(activeKind))
        // With a known route the button reads as active for any route other than the earpiece (a
        // headset counts too); only without route state does it follow isSpeakerOn.
        ui.applyToggleButton(speakerIconView,
            activeRoute?.let { it.kind != SozvAudioRouteKind.EARPIECE } ?: call.isSpeakerOn,
            if (call.isSpeakerOn) "speaker_off" else "speaker_on")

        // Rebuild the avatar only when the caller's name or avatar URL changes.
        val key = "${call.callerName}|${call.callerAvatarUrl}"
        if (key != avatarKey || avatarHost.childCount == 0) {
            avatarKey = key
            // A blank caller name falls back to the full title, so the avatar always gets some
            // text to show.
            val initial = call.callerName.trim().ifEmpty { ui.fullTitle(call) }
            avatarHost.removeAllViews()
            avatarHost.addView(
                avatarFactory?.invoke(initial, call.callerAvatarUrl, 34f)
                    ?: ui.defaultAvatar(initial, call.callerAvatarUrl),
                FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            )
        }

        renderTime()
        renderMicBadge()
        // Bind/unbind the mid-call renderers before the drag reset below.
        syncVideo()

        if (!released) ui.mainHandler.postDelayed(tick, 1000)
        // Only a call appearing after none (first render, or after a null render) clears the drag
        // offset; later renders of the same or a switched call keep the card where the user left
        // it.
        if (was == null) resetPosition()
    }

    /** Drop the drag offset. */
    fun resetPosition() {
        view.translationX = 0f
        view.translationY = 0f
    }

    fun release() {
        // Once released, later render() calls still update the views but start no tick and keep
        // video unbound.
        released = true
        ui.mainHandler.removeCallbacks(tick)
        releaseVideo()
    }

    /** Pushes a live talk level pair to the waveform. */
    fun pushTalkLevel(them: Double, me: Double) {
        // Levels are dropped while no call is shown, so the waveform holds nothing from before the
        // next call.
        if (callId == null) return
        waveView.push(them, me)
    }

    fun seedTalkLevels(samples: List<Pair<Double, Double>>) {
        if (callId == null) return
        waveView.seed(samples)
    }

    // ── Mid-call video ──────────────────────────────────────────────────────

    private fun wantsVideo(): Boolean = call?.hasRemoteVideo == true && controls.onAttachVideo != null

    /** Attaches or releases the video renderers to match the call's video
     *  state and whether the widget is on screen. */
    private fun syncVideo() {
        val current = call
        val video = wantsVideo()
        // Visibility and width follow the video state before the early exit, so an off-screen or
        // released widget still has the right size.
        videoBox.visibility = if (video) View.VISIBLE else View.GONE
        applyWidth(video)
        if (current == null || !video || released || !shownOnScreen) {
            releaseVideo(); return
        }
        // Switching to another call first detaches the renderers from the old call id, so the new
        // call gets freshly created renderers.
        if (videoCallId != null && videoCallId != current.callId) releaseVideo()

        var remote = remoteRenderer
        if (remote == null) {
            remote = RoundedTextureVideoRenderer(ctx, "sozv-float-remote")
            remoteRenderer = remote
            remoteHost.addView(remote, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
        var local: RoundedTextureVideoRenderer? = null
        if (current.isVideoEnabled) {
            // The local renderer is created once and reused on later syncs; it is mirrored because
            // it shows the user's own preview.
            local = localRenderer ?: RoundedTextureVideoRenderer(ctx, "sozv-float-local").apply {
                setMirror(true)
                localRenderer = this
                localHost.addView(this, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            }
        } else {
            // Turning local video off frees only the preview; the attach call below then hands
            // over a null local renderer.
            releaseLocal()
        }
        // Hide the local preview frame when there is no local renderer.
        localHost.visibility = if (local != null) View.VISIBLE else View.GONE
        videoCallId = current.callId
        // The attach callback runs on every sync that reaches this point, even when the same
        // renderers were already attached.
        controls.onAttachVideo?.invoke(current.callId, remote, local)
    }

    private fun releaseLocal() {
        localRenderer?.releaseRenderer(); localRenderer = null
        localHost.removeAllViews(); localHost.visibility = View.GONE
    }

    private fun releaseVideo() {
        val id = videoCallId
        val remote = remoteRenderer
        // The detach callback fires only when something was attached; calling this again
        // afterwards is a no-op for the embedder because videoCallId is then null.
        if (id != null && remote != null) controls.onDetachVideo?.invoke(id, remote, localRenderer)
        videoCallId = null
        remote?.releaseRenderer(); remoteRenderer = null; remoteHost.removeAllViews()
        releaseLocal()
    }

    /** Widens the card to the video width while video shows and restores the
     *  captured audio width afterwards. */
    private fun applyWidth(video: Boolean) {
        // Before the card has layout params (not yet added to a parent) nothing is captured or
        // resized.
        val lp = view.layoutParams ?: return
        val target = if (video) {
            // The width is captured only on the first video start, so a card already widened for
            // video never records the video width as its audio width.
            if (audioWidthPx == null) audioWidthPx = lp.width
            ui.dp(VIDEO_WIDTH_DP)
        } else {
            // Leaving video with no captured width keeps the current width.
            audioWidthPx ?: return
        }
        // Clearing the captured width lets the next video start record whatever audio width the
        // embedder set by then.
        if (!video) audioWidthPx = null
        if (lp.width != target) {
            lp.width = target
            view.layoutParams = lp
        }
    }

    // Whether the widget is currently visible and attached to a window.
    private var shownOnScreen = false

    private fun onShownOnScreen(shown: Boolean) {
        // Repeated reports of the same state are ignored, so video is re-synced only on real
        // changes.
        if (shownOnScreen == shown) return
        shownOnScreen = shown
        syncVideo()
    }

    private fun renderMicBadge() {
        val muted = call?.isMuted == true
        micBadgeView.text = ui.t(if (muted) "mic_off_badge" else "mic_on_badge")
        // Mic ON = ic_native_microphone, MUTED = ic_native_microphone_slash.
        val icon = ContextCompat.getDrawable(
            ctx, if (muted) R.drawable.ic_native_microphone_slash else R.drawable.ic_native_microphone
        )?.mutate()
        icon?.setTint(Color.WHITE)
        // Explicit bounds are needed because setCompoundDrawables uses the drawable's bounds as
        // given; 13dp square sizes the icon to the badge text.
        icon?.setBounds(0, 0, ui.dp(13f), ui.dp(13f))
        micBadgeView.setCompoundDrawables(icon, null, null, null)
    }

    // Views created in build().
    private lateinit var avatarHost: FrameLayout
    private lateinit var nameView: TextView
    private lateinit var timerView: TextView
    private lateinit var legendNameView: TextView
    private lateinit var micBadgeView: TextView
    private lateinit var remoteHost: FrameLayout
    private lateinit var localHost: FrameLayout
    private lateinit var videoBox: FrameLayout
    private lateinit var waveView: SozvTalkWaveView
    private lateinit var muteIconView: ImageView
    private lateinit var speakerIconView: ImageView
    private lateinit var videoIconView: ImageView

    private fun renderTitles() {
        val current = call ?: return
        // A room code that is blank after trimming counts as absent.
        val subtitleRaw = current.roomCode?.trim()?.takeIf { it.isNotEmpty() }
        val title = ui.fullTitle(current)
        // Text is set only when it differs, which avoids a needless relayout on every one-second
        // tick.
        if (nameView.text.toString() != title) nameView.text = title
        // With a room code the legend shows the translated "participants" label instead of the
        // caller title.
        val legendTitle = if (subtitleRaw != null) ui.t("participants") else title
        if (legendNameView.text.toString() != legendTitle) legendNameView.text = legendTitle
    }

    private fun renderTime() {
        ui.relabel()
        // Labels and titles are redone on each tick as well, not only on render().
        renderTitles()
        val clock = if (connected) {
            // Whole seconds since the last render are added to the base; for example a base of 65
            // and 2400 ms since render gives 65 + 2 = 67 seconds.
            val s = elapsedBase + ((SystemClock.elapsedRealtime() - elapsedAtMs) / 1000L).toInt()
            ui.formatClock(s)
        } else ui.t("connecting")
        timerView.text = clock
    }

    private val tick = object : Runnable {
        override fun run() {
            // The chain ends by itself once released or once the call is cleared, without posting
            // again.
            if (released || callId == null) return
            renderTime()
            ui.mainHandler.postDelayed(this, 1000)
        }
    }

    // Property initializers run top to bottom, so build() relies on ui, tick and shownOnScreen
    // being declared above this line.
    val view: LinearLayout = build()

    private fun build(): LinearLayout {
        val dp = ui::dp
        // Runs the action with the current call id, if any.
        val withCallId = { action: (String) -> Unit -> callId?.let { action(it) } }

        // ── Header ──────────────────────────────────────────────────────────
        avatarHost = FrameLayout(ctx)
        nameView = TextView(ctx).apply {
            setTextColor(Color.WHITE); textSize = 13f
            typeface = Typeface.DEFAULT_BOLD; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        }
        timerView = TextView(ctx).apply {
            setTextColor(Color.parseColor("#4ADE80")); textSize = 12f
            typeface = Typeface.DEFAULT_BOLD; fontFeatureSettings = "tnum"
        }
        // roundButton returns a pair; only the button is kept here, while the control row below
        // also keeps the icon view for later state changes.
        val pinBtn = ui.roundButton(R.drawable.ic_native_pin_top, SozvCallChrome.IDLE, "pin") { onPin() }.first
        // Expand hands the current call id to the embedder's open callback.
        val expandBtn = ui.roundButton(R.drawable.ic_native_expand, SozvCallChrome.IDLE, "expand") {
            withCallId(controls.onOpen)
        }.first

        val header = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(avatarHost, LinearLayout.LayoutParams(dp(34f), dp(34f)))
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL; addView(nameView); addView(timerView)
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
                marginStart = dp(8f); marginEnd = dp(4f)
            })
            addView(pinBtn, LinearLayout.LayoutParams(dp(30f), dp(30f)))
            addView(expandBtn, LinearLayout.LayoutParams(dp(30f), dp(30f)).apply { marginStart = dp(4f) })
        }

        // ── Middle band: remote video stage / talk waveform ─────────────────
        waveView = SozvTalkWaveView(ctx)

        remoteHost = FrameLayout(ctx)
        // The preview frame starts hidden and is shown by syncVideo only while a local renderer
        // exists.
        localHost = FrameLayout(ctx).apply {
            visibility = View.GONE
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#2B3142")); cornerRadius = dp(12f).toFloat()
            }
            // Clipping to the outline rounds the renderer's corners to the 12dp background.
            clipToOutline = true
            elevation = dp(2f).toFloat()
        }
        micBadgeView = TextView(ctx).apply {
            textSize = 11f; typeface = Typeface.DEFAULT_BOLD
            setTextColor(Color.WHITE); maxLines = 1; gravity = Gravity.CENTER_VERTICAL
            compoundDrawablePadding = dp(4f)
            setPadding(dp(8f), dp(4f), dp(8f), dp(4f))
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#88000000")); cornerRadius = dp(12f).toFloat()
            }
        }
        videoBox = FrameLayout(ctx).apply {
            visibility = View.GONE
            ui.label(this, "remote_video")
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#0B1020")); cornerRadius = dp(16f).toFloat()
            }
            // Clipping keeps the remote video, badge and preview inside the 16dp rounded stage.
            clipToOutline = true
            addView(remoteHost, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(micBadgeView, FrameLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.START
            ).apply { topMargin = dp(8f); marginStart = dp(8f) })
            addView(localHost, FrameLayout.LayoutParams(
                dp(46f), dp(62f), Gravity.BOTTOM or Gravity.END
            ).apply { bottomMargin = dp(8f); marginEnd = dp(8f) })
        }

        // ── Bottom: waveform legend + controls ──────────────────────────────
        legendNameView = TextView(ctx).apply {
            textSize = 10.5f; setTextColor(SozvTalkWaveView.THEM_COLOR); maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        val legendRow = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            addView(legendNameView)
            val meLabel = TextView(ctx)
            // The "you" label is run through a transform that prefixes a dot separator, so it
            // reads as the second entry after the caller's legend name.
            ui.labelText(meLabel, "you") { "  ·  $it" }
            meLabel.textSize = 10.5f; meLabel.setTextColor(SozvTalkWaveView.ME_COLOR)
            addView(meLabel)
        }

        val (muteBtn, muteIco) = ui.roundButton(R.drawable.ic_native_microphone, SozvCallChrome.IDLE, "mute") { withCallId(controls.onToggleMute) }
        muteIconView = muteIco
        // The speaker click also checks for a null callback, and the button is hidden below when
        // there is none.
        val (speakerBtn, speakerIco) = ui.roundButton(R.drawable.ic_native_speaker_wave_3_fill, SozvCallChrome.IDLE, "speaker_on") { controls.onToggleSpeaker?.let { withCallId(it) } }
        speakerIconView = speakerIco
        if (controls.onToggleSpeaker == null) speakerBtn.visibility = View.GONE
        val (videoBtn, videoIco) = ui.roundButton(R.drawable.ic_native_video_fill, SozvCallChrome.IDLE, "video_on") { controls.onToggleVideo?.let { withCallId(it) } }
        videoIconView = videoIco
        if (controls.onToggleVideo == null) videoBtn.visibility = View.GONE
        // The end button uses the red style; its icon view is not needed later.
        val (endBtn, _) = ui.roundButton(R.drawable.ic_native_phone_down_fill, SozvCallChrome.END_RED, "end") { withCallId(controls.onEnd) }

        val ctrlRow = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            addView(muteBtn, LinearLayout.LayoutParams(dp(36f), dp(36f)))
            addView(speakerBtn, LinearLayout.LayoutParams(dp(36f), dp(36f)).apply { marginStart = dp(10f) })
            addView(videoBtn, LinearLayout.LayoutParams(dp(36f), dp(36f)).apply { marginStart = dp(10f) })
            addView(endBtn, LinearLayout.LayoutParams(dp(36f), dp(36f)).apply { marginStart = dp(10f) })
        }

        // ── Root glass card with gradient ───────────────────────────────────
        val root = object : LinearLayout(ctx) {
            // The aggregated visibility of the whole widget decides whether
            // the video renderers are bound.
            override fun onVisibilityAggregated(isVisible: Boolean) {
                super.onVisibilityAggregated(isVisible)
                // Shown means both visible and attached, so a view that is visible but not in a
                // window keeps its renderers freed.
                onShownOnScreen(isVisible && isAttachedToWindow)
            }

            // Regaining window focus while shown re-syncs the renderers.
            override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
                super.onWindowFocusChanged(hasWindowFocus)
                if (hasWindowFocus && shownOnScreen) syncVideo()
            }

            // Marking the widget hidden before super runs frees the renderers while the view is
            // still attached.
            override fun onDetachedFromWindow() { onShownOnScreen(false); super.onDetachedFromWindow() }
        }.apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(7f), dp(7f), dp(7f), dp(7f))
            background = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(Color.parseColor("#F23A4256"), Color.parseColor("#F2262C3C"))
            ).apply { cornerRadius = dp(24f).toFloat() }
            elevation = dp(16f).toFloat()
            // The root is clickable so touches on empty areas of the card are handled by the card
            // rather than passing to views behind it.
            isClickable = true
            addView(header)
            addView(videoBox, LinearLayout.LayoutParams(MATCH_PARENT, dp(150f)).apply {
                topMargin = dp(7f)
            })
            addView(waveView, LinearLayout.LayoutParams(MATCH_PARENT, dp(29f)).apply {
                topMargin = dp(8f)
            })
            addView(legendRow, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                topMargin = dp(2f)
            })
            addView(ctrlRow, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8f) })
            addView(TextView(ctx).apply {
                ui.labelText(this, "hint"); textSize = 10.5f; gravity = Gravity.CENTER
                setTextColor(Color.parseColor("#B0C6CDE0"))
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(6f) })
        }

        // ── Movement: translation clamped to the parent's bounds ────────────
        var downRawX = 0f; var downRawY = 0f; var startTx = 0f; var startTy = 0f
        root.setOnTouchListener { v, e ->
            val parent = v.parent as? View
            when (e.actionMasked) {
                // Returning true claims the gesture so the move and up events reach this listener;
                // the start translation is stored so moves are relative to the touch-down point.
                MotionEvent.ACTION_DOWN -> {
                    downRawX = e.rawX; downRawY = e.rawY
                    startTx = v.translationX; startTy = v.translationY; true
                }
                MotionEvent.ACTION_MOVE -> {
                    val pw = parent?.width ?: 0; val ph = parent?.height ?: 0
                    // The bounds keep left + translation between 0 and parent width minus view
                    // width; for example with a parent 1080 px wide, a view 600 px wide and left
                    // 40, translationX stays in [-40, 440].
                    val minX = -v.left.toFloat(); val maxX = ((pw - v.width - v.left).toFloat())
                    val minY = -v.top.toFloat();  val maxY = ((ph - v.height - v.top).toFloat())
                    // maxOf stops coerceIn from getting a maximum below the minimum when the view
                    // is larger than its parent (or there is no parent, so the size is 0); the
                    // translation then sticks at the minimum.
                    v.translationX = (startTx + e.rawX - downRawX).coerceIn(minX, maxOf(minX, maxX))
                    v.translationY = (startTy + e.rawY - downRawY).coerceIn(minY, maxOf(minY, maxY))
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Releasing the widget within 30dp below the top inset pins it.
                    val topLimit = topInset + dp(30f)
                    // The test uses the on-screen top, layout top plus translation; for example
                    // topInset 100 px at density 3 gives a limit of 190, so top 50 with
                    // translationY 120 (170) pins. A plain tap or a cancel counts too.
                    if (v.top + v.translationY < topLimit) onPin()
                    true
                }
                else -> false
            }
        }
        return root
    }

    // VIDEO_WIDTH_DP is converted to pixels by applyWidth while the video stage shows.
    companion object {
        /** Audio-only PiP width in dp. */
        const val WIDTH_DP = 214f
        /** PiP width in dp while the video stage is showing. */
        const val VIDEO_WIDTH_DP = 228f
    }
}
