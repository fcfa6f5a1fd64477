/*
 * Shows the current non-incoming call inside a host FrameLayout, either as a strip along the top
 * or as a floating window, and sends button presses from either view back to the call source.
 * start() registers listeners for calls, talk levels, audio routes and, if given, tasks. Each
 * callback is posted to the main looper and ignored once stopped. update() records which call is
 * shown, seeds talk-level history when that call changes, and changes visibility only when a call
 * appears or goes away. onChanged tells the host whether the strip's visibility, and so the space
 * it takes, changed. stop() removes the registrations and releases both views.
 */
package one.sozv.chatkit

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import one.sozv.chatkit.call.SozvAudioRoutes

/**
 * Shows the ongoing call either as a strip at the top of [host] or as a
 * floating window inside it.
 */
class SozvMinimizedCall @JvmOverloads constructor(
    private val context: Context,
    private val host: FrameLayout,
    private val source: SozvOngoingCallSource?,
    private val taskSource: SozvActiveTaskSource? = null,
    locale: () -> String? = { null },
    avatarFactory: ((url: String?, name: String?, size: Float) -> View?)? = null,
    private val onChanged: (changed: Boolean) -> Unit = {},
) {
    /** The call currently represented by the strip or the floating window. */
    var callId: String? = null
        private set

    val strip: SozvCallStrip
    val floatingCall: SozvFloatingCall
    // This reads the view's current visibility, so applyVisibility must compare against it before
    // it overwrites that visibility.
    val isStripShown: Boolean get() = strip.view.visibility == View.VISIBLE
    val stripHeightDp: Float get() = strip.heightDp
    var topInset: Int
        get() = floatingCall.topInset
        set(value) {
            floatingCall.topInset = value
        }

    private val mainHandler = Handler(Looper.getMainLooper())
    // When the source lacks a capability, the matching action is passed as null. Swapping and
    // merging held calls both depend on canSwapHeld.
    private val controls = SozvCallControls(
        onToggleMute = { callId -> source?.toggleMute(context, callId) },
        onEnd = { callId -> source?.end(context, callId) },
        onOpen = { callId -> source?.open(context, callId) },
        onToggleVideo = { callId -> source?.toggleVideo(context, callId) },
        onToggleSpeaker = if (source?.canToggleSpeaker == true) ({ callId -> source.toggleSpeaker(context, callId) }) else null,
        onSwapHeld = if (source?.canSwapHeld == true) ({ callId -> source.swapHeld(context, callId) }) else null,
        onMergeHeld = if (source?.canSwapHeld == true) ({ callId -> source.mergeHeld(context, callId) }) else null,
        onAttachVideo = if (source?.canRenderVideo == true) ({ callId, remote, sink -> source.attachVideo(callId, remote, sink) }) else null,
        onDetachVideo = if (source?.canRenderVideo == true) ({ callId, remote, sink -> source.detachVideo(callId, remote, sink) }) else null,
        onOpenDialog = if (source?.canOpenDialog == true) ({ callId -> source.openDialog(context, callId) }) else null,
    )

    init {
        val taskControls = taskSource?.let { activeTaskSource ->
            SozvTaskControls(
                onTogglePause = { taskId -> activeTaskSource.togglePause(context, taskId) },
                onComplete = { taskId -> activeTaskSource.complete(context, taskId) },
            )
        }
        // The strip's action switches to floating mode and the floating window's action switches
        // back, both through setFloating.
        strip = SozvCallStrip(context, controls, taskControls, locale) { setFloating(true) }
        floatingCall = SozvFloatingCall(context, controls, locale, avatarFactory) { setFloating(false) }
    }

    private var floating = false
    private var started = false
    // The started check runs inside the posted block, so a callback queued before stop() is
    // dropped rather than rendering into released views.
    private val callListener: (SozvOngoingCall?) -> Unit = { snapshot ->
        mainHandler.post {
            if (started) update(snapshot)
        }
    }
    private val taskListener: (SozvActiveTask?) -> Unit = { task ->
        mainHandler.post {
            if (started) strip.renderTask(task)
        }
    }
    // A route change only triggers a refresh when it belongs to the shown call. The refresh
    // re-reads the source's current snapshot instead of using the routes object.
    private val audioRoutesListener = SozvAudioRoutes.Listener { routes ->
        mainHandler.post {
            if (started && routes.callId == callId) {
                update(source?.current())
            }
        }
    }
    private val talkLevelListener: (SozvCallTalkLevel?) -> Unit = { level ->
        mainHandler.post {
            if (started && level != null) {
                strip.pushTalkLevel(level.them, level.me)
                floatingCall.pushTalkLevel(level.them, level.me)
            }
        }
    }

    /**
     * Whether this instance was created while [SozvHostCallStrip] was creating
     * its dock; otherwise it registers itself as an on-screen strip while started.
     */
    private val byHostStrip = SozvHostCallStrip.creatingDock
    // Both views are added hidden. The floating window has a fixed width and sits 96dp below the
    // top and 12dp from the end edge.
    init {
        strip.onHeightChanged = {
            // A visible strip that changes height changes the space it takes.
            if (isStripShown) onChanged(true)
        }
        strip.view.visibility = View.GONE
        floatingCall.view.visibility = View.GONE
        host.addView(strip.view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP))
        host.addView(floatingCall.view, FrameLayout.LayoutParams(dp(SozvFloatingCall.WIDTH_DP), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END).apply {
            topMargin = dp(96f)
            marginEnd = dp(12f)
        })
    }

    fun start() {
        if (started) return
        // With no source, start() returns without setting started, so a later stop() also does
        // nothing.
        val source = source ?: return
        started = true
        if (!byHostStrip) SozvHostCallStrip.onScreenStrip(context)
        source.addListener(callListener)
        source.addTalkLevelListener(talkLevelListener)
        SozvAudioRoutes.addListener(audioRoutesListener)
        // Renders the current state at once instead of waiting for the first callback.
        update(source.current())
        taskSource?.let { activeTaskSource ->
            activeTaskSource.addListener(taskListener)
            strip.renderTask(activeTaskSource.current())
        }
    }

    fun stop() {
        if (!started) return
        started = false
        // Undo the on-screen strip registration made by start().
        if (!byHostStrip) SozvHostCallStrip.onScreenStripStopped(context)
        source?.removeListener(callListener)
        source?.removeTalkLevelListener(talkLevelListener)
        SozvAudioRoutes.removeListener(audioRoutesListener)
        taskSource?.removeListener(taskListener)
        strip.release()
        floatingCall.release()
    }

    fun applyInsets(left: Int, top: Int, right: Int) {
        topInset = top
        strip.applyInsets(left, top, right)
    }

    fun setFloating(value: Boolean) {
        // Repeating the current mode does nothing, so the position is not reset twice. Requesting
        // floating mode while no call is shown is undone by applyVisibility.
        if (floating == value) return
        floating = value
        if (value) floatingCall.resetPosition()
        applyVisibility()
    }

    private fun update(snapshot: SozvOngoingCall?) {
        // An incoming call is handled as if no call were shown, which hides both views.
        val active = snapshot?.takeUnless { it.isIncoming }
        val wasShown = callId != null
        // For example, switching straight from call A to call B gives changed true, while wasShown
        // and the new shown state are both true. History is seeded, but visibility is left alone.
        val changed = callId != active?.callId
        callId = active?.callId
        strip.render(active)
        floatingCall.render(active)
        // The talk-level history is only seeded when a different call is shown.
        if (changed && active != null) {
            val seed = source?.recentTalkLevels(active.callId).orEmpty()
                .map { it.them to it.me }
            strip.seedTalkLevels(seed)
            floatingCall.seedTalkLevels(seed)
        }
        // Visibility only changes when a call appears or goes away.
        if (wasShown != (callId != null)) applyVisibility()
    }

    private fun applyVisibility() {
        val any = callId != null
        // Floating mode is cleared when the call ends, so the next call starts as a strip.
        if (!any) floating = false
        val stripVisible = any && !floating
        val stripVisibilityChanged = isStripShown != stripVisible
        strip.view.visibility = if (stripVisible) View.VISIBLE else View.GONE
        floatingCall.view.visibility = if (any && floating) View.VISIBLE else View.GONE
        // onChanged gets false when only the floating window was shown or hidden, because that
        // does not affect the strip's space.
        onChanged(stripVisibilityChanged)
    }

    // The result is truncated. For example, 12dp at density 1.5 gives 18px, and 96dp at density 2
    // gives 192px.
    private fun dp(value: Float) = (value * context.resources.displayMetrics.density).toInt()
}
