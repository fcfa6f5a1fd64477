/*
 * Wraps a vertical LinearLayout, built once at construction, that the owner drives by calling
 * render with each call update and renderTask with each task update. render stores the call,
 * redraws the title and controls, and starts a one-second tick on ui.mainHandler. The tick shows
 * the elapsed time as the call's elapsedSeconds plus the time since that render, so the timer
 * keeps running between updates. Taps on the controls look up the current call or task id and pass
 * it to the matching SozvCallControls or SozvTaskControls callback. release stops the tick for
 * good, and a layout listener reports height changes through onHeightChanged.
 */
package one.sozv.chatkit

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import one.sozv.chatkit.call.NativeHeldCallRowView
import one.sozv.chatkit.call.NativeHeldCallState
import one.sozv.chatkit.call.SozvAudioRouteKind
import one.sozv.chatkit.call.SozvAudioRoutes

/**
 * The pinned top bar of an ongoing call: title, timer, talk wave and controls, the AI line, the
 * held call and, switched with the call row, the task in progress.
 */
class SozvCallStrip(
    context: Context,
    private val controls: SozvCallControls,
    private val taskControls: SozvTaskControls?,
    locale: () -> String? = { null },
    private val onFloat: () -> Unit,
) {
    // Kept because the constructor's context parameter is not a property, and build needs it.
    private val ctx = context
    private val ui = SozvCallChrome(context, locale)
    // Null when there is no call; the tick, the talk wave updates and the call buttons all do
    // nothing while it is null.
    private var call: SozvOngoingCall? = null
    private var task: SozvActiveTask? = null
    // The user's choice made through the show_task and show_call buttons; applyMode honors it only
    // while a task and its controls exist.
    private var showingTask = false
    // Seconds reported by the last render, paired with the monotonic time in elapsedAtMs; e.g. a
    // base of 65 read 2.4s later shows 65 + 2 = 67 seconds.
    private var elapsedBase = 0
    private var elapsedAtMs = 0L
    // Once set it is never cleared, so render keeps updating views but no longer schedules the
    // tick.
    private var released = false

    /** Called when rows appear or go away and the strip's height changes. */
    var onHeightChanged: (() -> Unit)? = null

    /** The strip's laid out height, insets included. */
    val heightDp: Float get() = view.height / ctx.resources.displayMetrics.density

    fun render(call: SozvOngoingCall?) {
        ui.relabel()
        // A pending tick is cancelled first so that repeated renders do not stack several
        // one-second loops.
        ui.mainHandler.removeCallbacks(tick)
        this.call = call
        // With no call the wave is cleared and the tick stays stopped; the text views keep their
        // last values.
        if (call == null) {
            waveView.reset()
            return
        }
        // Negative elapsed values are clamped to 0.
        elapsedBase = call.elapsedSeconds.coerceAtLeast(0)
        elapsedAtMs = SystemClock.elapsedRealtime()
        titleView.text = ui.shortTitle(call)
        ui.applyMuteButton(muteIconView, call.isMuted)
        ui.applyToggleButton(videoIconView, call.isVideoEnabled, if (call.isVideoEnabled) "video_off" else "video_on")
        // The speaker button follows the active audio route, as in the floating window.
        val route = SozvAudioRoutes.state(call.callId)?.current
        // With no route state for this call it falls back to isSpeakerOn: the SPEAKER icon when
        // on, or the icon for a null kind when off.
        speakerIconView.setImageResource(SozvAudioRoutes.iconRes(route?.kind ?: if (call.isSpeakerOn) SozvAudioRouteKind.SPEAKER else null))
        // Any current route other than EARPIECE shows the button as active.
        ui.applyToggleButton(speakerIconView, route?.let { it.kind != SozvAudioRouteKind.EARPIECE } ?: call.isSpeakerOn,
            if (call.isSpeakerOn) "speaker_off" else "speaker_on")
        val held = call.heldCall
        // The held row is rebound only when a held call exists; otherwise it is just hidden and
        // keeps its old binding.
        if (held != null) {
            heldRow.bind(NativeHeldCallState(held.callId, held.name, null, false), ui.language(), held.canMerge)
        }
        heldRow.visibility = if (held != null) View.VISIBLE else View.GONE
        aiLine.visibility = if (call.aiAnalysis) View.VISIBLE else View.GONE
        renderTime()
        applyMode()
        // The first tick runs one second after the render.
        if (!released) ui.mainHandler.postDelayed(tick, 1000)
    }

    fun renderTask(task: SozvActiveTask?) {
        this.task = task
        // Clearing the task also resets the choice, so a later task opens on the call rows; a new
        // non-null task keeps the current choice.
        if (task == null) showingTask = false
        if (task != null) {
            taskTitleView.text = task.title
            // The task time is not ticked; it changes only when renderTask is called again.
            taskTimeView.text = ui.formatClock(task.elapsedSeconds.coerceAtLeast(0))
            ui.labelText(pauseView, if (task.isPaused) "task_resume" else "task_pause")
            ui.labelText(doneView, if (task.needsPhotoReport) "task_photo" else "task_done")
        }
        applyMode()
    }

    // Talk levels that arrive while there is no call are dropped.
    fun pushTalkLevel(them: Double, me: Double) {
        if (call == null) return
        waveView.push(them, me)
    }

    fun seedTalkLevels(samples: List<Pair<Double, Double>>) {
        if (call == null) return
        waveView.seed(samples)
    }

    fun applyInsets(left: Int, top: Int, right: Int) {
        val pad = ui.dp(8f)
        // Side and top insets add to the 8dp padding; the bottom gets only the 8dp.
        view.setPadding(left + pad, top + pad, right + pad, pad)
    }

    fun release() {
        released = true
        ui.mainHandler.removeCallbacks(tick)
    }

    /** Shows either the call rows or the task row; the task row needs a task and its controls. */
    private fun applyMode() {
        // The task row and its show_task button need both a task and task controls; without
        // either, the call rows always show.
        val canShowTask = task != null && taskControls != null
        val onTask = showingTask && canShowTask
        callRows.visibility = if (onTask) View.GONE else View.VISIBLE
        taskRow.visibility = if (onTask) View.VISIBLE else View.GONE
        showTaskBtn.visibility = if (canShowTask) View.VISIBLE else View.GONE
    }

    private fun renderTime() {
        ui.relabel()
        val current = call ?: return
        // Until the call is connected, the timer slot shows the connecting label instead of a
        // clock.
        timerView.text = if (current.isConnected) {
            ui.formatClock(elapsedBase + ((SystemClock.elapsedRealtime() - elapsedAtMs) / 1000L).toInt())
        } else ui.t("connecting")
    }

    private val tick = object : Runnable {
        override fun run() {
            // Stops rescheduling itself once released or when the call goes away; otherwise it
            // redraws and posts again one second later.
            if (released || call == null) return
            renderTime()
            ui.mainHandler.postDelayed(this, 1000)
        }
    }

    // Assigned by build, which runs while the view field below is initialized during construction.
    private lateinit var titleView: TextView
    private lateinit var timerView: TextView
    private lateinit var waveView: SozvTalkWaveView
    private lateinit var muteIconView: ImageView
    private lateinit var speakerIconView: ImageView
    private lateinit var videoIconView: ImageView
    private lateinit var showTaskBtn: FrameLayout
    private lateinit var aiLine: TextView
    private lateinit var heldRow: NativeHeldCallRowView
    private lateinit var callRows: LinearLayout
    private lateinit var taskRow: LinearLayout
    private lateinit var taskTitleView: TextView
    private lateinit var taskTimeView: TextView
    private lateinit var pauseView: TextView
    private lateinit var doneView: TextView

    // Declared after the fields build() fills and the tick it reads.
    val view: LinearLayout = build()

    private fun build(): LinearLayout {
        val dp = ui::dp
        // The id is read when the tap happens, not when the view is built, so the callback always
        // gets the current call's id, and a tap with no call does nothing.
        val withCallId = { action: (String) -> Unit -> call?.callId?.let { action(it) } }
        val withTaskId = { action: (String) -> Unit -> task?.taskId?.let { action(it) } }
        // A new params object for each 32dp button, each with its own 6dp start margin.
        val slot = { LinearLayout.LayoutParams(dp(32f), dp(32f)).apply { marginStart = dp(6f) } }

        titleView = TextView(ctx).apply {
            setTextColor(Color.WHITE); textSize = 13f; typeface = Typeface.DEFAULT_BOLD
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        }
        timerView = TextView(ctx).apply {
            setTextColor(Color.parseColor("#4ADE80")); textSize = 12f
            typeface = Typeface.DEFAULT_BOLD; fontFeatureSettings = "tnum"
        }
        waveView = SozvTalkWaveView(ctx)
        // roundButton returns the tappable container and its icon view; the icon is kept so render
        // can restyle it.
        val (muteBtn, muteIco) = ui.roundButton(R.drawable.ic_native_microphone, SozvCallChrome.IDLE, "mute") { withCallId(controls.onToggleMute) }
        muteIconView = muteIco
        val (speakerBtn, speakerIco) = ui.roundButton(R.drawable.ic_native_speaker_wave_3_fill, SozvCallChrome.IDLE, "speaker_on") { controls.onToggleSpeaker?.let { withCallId(it) } }
        speakerIconView = speakerIco
        // Optional controls are hidden when the host gives no callback for them.
        if (controls.onToggleSpeaker == null) speakerBtn.visibility = View.GONE
        val (videoBtn, videoIco) = ui.roundButton(R.drawable.ic_native_video_fill, SozvCallChrome.IDLE, "video_on") { controls.onToggleVideo?.let { withCallId(it) } }
        videoIconView = videoIco
        if (controls.onToggleVideo == null) videoBtn.visibility = View.GONE
        // Switching to the task row is handled inside the strip; no host callback is called.
        showTaskBtn = ui.roundButton(R.drawable.ic_native_checkmark, SozvCallChrome.IDLE, "show_task") {
            showingTask = true; applyMode()
        }.first
        val floatBtn = ui.roundButton(R.drawable.ic_native_pin_top, SozvCallChrome.IDLE, "float") { onFloat() }.first
        val endBtn = ui.roundButton(R.drawable.ic_native_phone_down_fill, SozvCallChrome.END_RED, "end") { withCallId(controls.onEnd) }.first

        // A tap anywhere on the call row outside the buttons opens the call.
        val callRow = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            isClickable = true
            ui.label(this, "open")
            setOnClickListener { withCallId(controls.onOpen) }
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL; addView(titleView); addView(timerView)
            }, LinearLayout.LayoutParams(dp(92f), WRAP_CONTENT))
            // The wave takes whatever width is left between the 92dp title block and the buttons.
            addView(waveView, LinearLayout.LayoutParams(0, dp(26f), 1f).apply { marginStart = dp(6f) })
            listOf(muteBtn, speakerBtn, videoBtn, showTaskBtn, floatBtn, endBtn).forEach { addView(it, slot()) }
        }
        aiLine = TextView(ctx).apply {
            textSize = 11.5f; setTextColor(Color.parseColor("#C6CDE0")); maxLines = 1
            // The label is built from the ai_line text with the ai_line_hint text added after it.
            ui.labelText(this, "ai_line") { "$it ${ui.t("ai_line_hint")}" }
            setOnClickListener { controls.onOpenDialog?.let { withCallId(it) } }
            visibility = View.GONE
        }
        heldRow = NativeHeldCallRowView(ctx, inStrip = true).apply {
            onSwitch = { controls.onSwapHeld?.let { withCallId(it) } }
            onMerge = { controls.onMergeHeld?.let { withCallId(it) } }
            visibility = View.GONE
        }
        callRows = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(callRow)
            addView(aiLine, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(4f) })
            addView(heldRow, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }

        // Factory for the task's white text pills on the idle fill, each with a 16dp corner
        // radius.
        val pill = { key: String, onTap: () -> Unit ->
            TextView(ctx).apply {
                textSize = 12f; typeface = Typeface.DEFAULT_BOLD; setTextColor(Color.WHITE)
                gravity = Gravity.CENTER; setPadding(dp(12f), 0, dp(12f), 0)
                background = GradientDrawable().apply { setColor(SozvCallChrome.IDLE); cornerRadius = dp(16f).toFloat() }
                ui.labelText(this, key)
                setOnClickListener { onTap() }
            }
        }
        taskTitleView = TextView(ctx).apply {
            setTextColor(Color.WHITE); textSize = 13f; typeface = Typeface.DEFAULT_BOLD
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        }
        taskTimeView = TextView(ctx).apply { setTextColor(Color.parseColor("#C6CDE0")); textSize = 12f }
        // Both pills act on the current task id; their labels are switched by renderTask.
        pauseView = pill("task_pause") { taskControls?.let { withTaskId(it.onTogglePause) } }
        doneView = pill("task_done") { taskControls?.let { withTaskId(it.onComplete) } }
        // Switches back to the call rows from inside the strip, like show_task.
        val showCallBtn = ui.roundButton(R.drawable.ic_native_phone_fill, SozvCallChrome.IDLE, "show_call") {
            showingTask = false; applyMode()
        }.first
        taskRow = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            visibility = View.GONE
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL; addView(taskTitleView); addView(taskTimeView)
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(pauseView, LinearLayout.LayoutParams(WRAP_CONTENT, dp(32f)).apply { marginStart = dp(6f) })
            addView(doneView, LinearLayout.LayoutParams(WRAP_CONTENT, dp(32f)).apply { marginStart = dp(6f) })
            addView(showCallBtn, slot())
        }

        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(8f), dp(8f), dp(8f), dp(8f))
            background = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(Color.parseColor("#F23A4256"), Color.parseColor("#F2262C3C")),
            )
            elevation = dp(8f).toFloat()
            isClickable = true
            addView(callRows, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            addView(taskRow, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            // Fires only when the height actually changes, not on every layout pass.
            addOnLayoutChangeListener { _, _, top, _, bottom, _, oldTop, _, oldBottom ->
                if (bottom - top != oldBottom - oldTop) onHeightChanged?.invoke()
            }
        }
    }
}
