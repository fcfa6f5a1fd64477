/*
 * Runs one dictation sheet at a time: `present` dismisses any sheet already showing and keeps the
 * new one in `current`. A sheet builds its views, shows the dialog, then either starts the engine
 * or asks for the microphone and waits for the host activity to pause and resume. The engine's
 * change callback is `render`, which recomputes every label and visibility from engine state.
 * `finish` and `close` both go through `end`, whose `ended` flag lets only the first outcome reach
 * the listener. Dismissing the dialog by any route calls `close`.
 */
package one.sozv.chatkit

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import one.sozv.chatkit.SozvDictationEngine.State

/**
 * The dictation sheet that [SozvDictation.show] presents: it drives a [SozvDictationEngine], shows
 * the status and timer, the confirmed words (tap one to fix it) and the live ones, asks for the
 * microphone when it is missing, and ends every presentation with exactly one listener call:
 * onDone, onCancel, or onUnavailable with the problem key.
 */
internal object SozvDictationSheet {
    /**
     * Passed to requestPermissions only; the sheet never receives the result callback, so nothing
     * matches on this code.
     */
    private const val REQUEST_MIC = 0x100D
    /**
     * The sheet presented last; `end` clears it only while it still points at the ending sheet.
     */
    private var current: Sheet? = null

    /** [script] is the engine's demo script; null records live speech. */
    fun present(
        activity: Activity,
        options: SozvDictationOptions,
        listener: SozvDictationListener,
        script: List<String>?,
    ) {
        // The old dialog's dismiss listener ends that sheet with its own onCancel or
        // onUnavailable, while `current` already holds the new one.
        dismissCurrent()
        current = Sheet(activity, options, listener, script).also { it.show() }
    }

    /**
     * The dismiss listener turns this into a `close`, so the listener still gets exactly one
     * outcome.
     */
    fun dismissCurrent() {
        current?.dialog?.dismiss()
    }

    private class Sheet(
        private val activity: Activity,
        private val options: SozvDictationOptions,
        private val listener: SozvDictationListener,
        script: List<String>?,
    ) : Application.ActivityLifecycleCallbacks {
        val dialog = BottomSheetDialog(
            activity,
            if (options.isDarkTheme) {
                com.google.android.material.R.style.Theme_Design_BottomSheetDialog
            } else {
                com.google.android.material.R.style.Theme_Design_Light_BottomSheetDialog
            },
        )
        /**
         * Every engine update redraws the sheet through `render`.
         */
        private val engine = SozvDictationEngine(activity, options.locale, script) { render() }
        /**
         * Without an accent option, the mascot's default accent is used.
         */
        private val accent = options.accentColor ?: SozvAgentMascotMetrics.DEFAULT_ACCENT
        private val primary = if (options.isDarkTheme) Color.WHITE else Color.parseColor("#14131C")
        private val secondary = if (options.isDarkTheme) Color.parseColor("#99FFFFFF") else Color.parseColor("#8A8A99")
        private val soft = if (options.isDarkTheme) Color.parseColor("#2A2935") else Color.parseColor("#F2F4F8")

        /** Asked for the microphone; the answer is read when the host resumes after the prompt. */
        private var waiting = false
        /**
         * Set when the host pauses after the request. Resumes before that are ignored, so the
         * permission is not read before the prompt has shown.
         */
        private var promptShown = false
        /**
         * Guards `end` so that only the first of done, cancel or unavailable is reported.
         */
        private var ended = false
        /**
         * The confirmed and pending lists last drawn; `render` rebuilds the word views only when
         * this pair changes.
         */
        private var shown: Pair<List<String>, List<String>>? = null
        /** The tapped word and its index when tapped. */
        private var editing: Pair<String, Int>? = null

        private val mic = ImageView(activity).apply { setImageResource(R.drawable.ic_native_microphone) }
        private val status = label(17f, primary).apply { typeface = Typeface.DEFAULT_BOLD }
        private val timer = label(15f, secondary)
        private val placeholder = label(16f, secondary).apply { text = t("dict_placeholder") }
        private val words = WordFlowLayout(activity, dp(6), dp(6))
        private val hint = label(13f, secondary)
        private val edit = EditText(activity).apply { setTextColor(primary); setSingleLine(true) }
        private val editRow = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            visibility = View.GONE
            addView(edit, LinearLayout.LayoutParams(0, -2, 1f))
            // Save passes the typed text; Delete passes "", which `saveEdit` treats as removing
            // the word.
            addView(button(t("dict_fix_save"), accent, Color.WHITE) { saveEdit(edit.text.toString()) })
            addView(button(t("dict_fix_delete"), soft, primary) { saveEdit("") })
        }
        private val problem = label(15f, primary)
        private val settings = button(t("dict_settings"), accent, Color.WHITE) { openSettings() }
        /**
         * Its label switches between pause and resume in `render`.
         */
        private val pause = button("", soft, primary) {
            if (engine.state == State.PAUSED) engine.resume() else engine.pause()
        }
        private val done = button(t("dict_done"), accent, Color.WHITE) { finish() }

        fun show() {
            val header = LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(mic, LinearLayout.LayoutParams(dp(22), dp(22)).apply { marginEnd = dp(8) })
                addView(status, LinearLayout.LayoutParams(0, -2, 1f))
                addView(timer)
                addView(
                    ImageView(activity).apply {
                        setImageResource(R.drawable.ic_native_xmark)
                        contentDescription = t("dict_close")
                        setPadding(dp(8), dp(8), dp(8), dp(8))
                        setOnClickListener { close() }
                    },
                    LinearLayout.LayoutParams(dp(40), dp(40)),
                )
            }
            val body = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(placeholder)
                addView(words)
            }
            val footer = LinearLayout(activity).apply {
                addView(pause, LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(8) })
                addView(done, LinearLayout.LayoutParams(0, -2, 1f))
            }
            val root = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(16), dp(12), dp(16), dp(16))
                background = GradientDrawable().apply {
                    setColor(if (options.isDarkTheme) Color.parseColor("#1C1B26") else Color.WHITE)
                    // cornerRadii holds x,y pairs for the corners top-left, top-right,
                    // bottom-right, bottom-left. The first four values get 16dp, so the top
                    // corners are rounded and the bottom ones square.
                    cornerRadii = FloatArray(8) { if (it < 4) dp(16).toFloat() else 0f }
                }
                addView(header)
                options.prompt?.let { addView(label(14f, secondary).apply { text = it }) }
                // Fixed at 180dp high, so a long transcript scrolls instead of growing the sheet.
                addView(ScrollView(activity).apply { addView(body) }, LinearLayout.LayoutParams(-1, dp(180)))
                addView(hint)
                addView(editRow)
                addView(problem)
                addView(settings, LinearLayout.LayoutParams(-2, -2))
                addView(footer, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
            }
            dialog.setContentView(root)
            dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
            // Back, a swipe down or dismissCurrent close the sheet like the close button.
            dialog.setOnDismissListener { close() }
            dialog.show()
            // Callbacks are registered before requestPermissions so the pause caused by the prompt
            // is seen.
            if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                engine.start()
            } else {
                waiting = true
                activity.application.registerActivityLifecycleCallbacks(this)
                activity.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_MIC)
            }
            // Draws the waiting state at once, before the engine reports anything.
            render()
        }

        // The permission answer reaches the host activity, not this sheet. The host pauses while
        // the system prompt is up, and the permission is read when it resumes.
        override fun onActivityPaused(activity: Activity) {
            // Any pause of this host counts, marking that a resume from now on may carry the
            // answer.
            if (activity === this.activity) promptShown = true
        }

        override fun onActivityResumed(activity: Activity) {
            if (activity !== this.activity || !waiting || !promptShown) return
            waiting = false
            // Unregistering once here means later resumes no longer touch the sheet.
            activity.application.unregisterActivityLifecycleCallbacks(this)
            if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                engine.start()
            } else {
                // The refusal goes to the engine; `render` shows the settings button only when the
                // problem key is "dict_denied".
                engine.denied()
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}

        /**
         * The problem key counts only in the PROBLEM state. Mic opacity follows the input level
         * while listening: a level of 0.5 gives 0.4 + 0.3 = 0.7, and any other state gives 0.4.
         * Done stays visible unless a problem occurs with no text.
         */
        private fun render() {
            val state = engine.state
            val problemKey = engine.problem.takeIf { state == State.PROBLEM }
            status.text = SozvDictationHeader.statusKey(state, waiting)?.let(::t)
            timer.visibility = visible(SozvDictationHeader.showsTimer(state, waiting))
            timer.text = SozvDictationTranscript.clock(engine.elapsedMs)
            mic.alpha = if (state == State.LISTENING) 0.4f + 0.6f * engine.level else 0.4f
            problem.text = problemKey?.let(::t)
            problem.visibility = visible(problemKey != null)
            settings.visibility = visible(problemKey == "dict_denied")
            pause.text = t(if (state == State.PAUSED) "dict_resume" else "dict_pause")
            pause.visibility = visible(state == State.LISTENING || state == State.PAUSED)
            done.visibility = visible(state != State.PROBLEM || engine.hasText)
            placeholder.visibility = visible(!engine.hasText && problemKey == null)
            hint.text = t(if (editing != null) "dict_hint_edit" else "dict_hint")
            hint.visibility = visible(engine.confirmed.isNotEmpty())
            val now = engine.confirmed to engine.pending
            // Comparing list contents here keeps existing word views in place when only the timer
            // or level changed.
            if (now == shown) return
            shown = now
            words.removeAllViews()
            // Confirmed words are tappable and carry their index for editing; pending words below
            // are drawn in the secondary color and cannot be tapped.
            now.first.forEachIndexed { index, word ->
                words.addView(label(17f, primary).apply { text = word; setOnClickListener { startEdit(word, index) } })
            }
            now.second.forEach { words.addView(label(17f, secondary).apply { text = it }) }
        }

        /**
         * Puts the cursor after the word and renders again so the hint switches to its edit text.
         */
        private fun startEdit(word: String, index: Int) {
            editing = word to index
            edit.setText(word)
            edit.setSelection(word.length)
            editRow.visibility = View.VISIBLE
            render()
        }

        /** An empty value removes the word. */
        private fun saveEdit(value: String) {
            // With no edit in progress, Save or Delete does nothing.
            val (word, near) = editing ?: return
            editing = null
            editRow.visibility = View.GONE
            // Words may have moved since the tap, so the word is looked up again near its index.
            val index = engine.transcript.indexOf(word, near)
            // If the word is gone, only a render runs, which restores the normal hint now that
            // `editing` is cleared.
            if (index != null) engine.replace(index, value) else render()
        }

        /**
         * Both buttons are disabled until the engine's finish callback runs. A null text is
         * reported as an empty result along with the elapsed time.
         */
        private fun finish() {
            pause.isEnabled = false
            done.isEnabled = false
            engine.finish { text -> end { listener.onDone(SozvDictationResult(text.orEmpty(), engine.elapsedMs)) } }
        }

        /**
         * The problem key is read before cancel, so the outcome matches the state the user was
         * looking at.
         */
        private fun close() {
            val problemKey = engine.problem.takeIf { engine.state == State.PROBLEM }
            engine.cancel()
            end { if (problemKey != null) listener.onUnavailable(problemKey) else listener.onCancel() }
        }

        /**
         * After `ended` is set, the dismiss listener's call to `close` stops here. The listener is
         * called last, after `current` is cleared, so it can present a new sheet.
         */
        private fun end(outcome: () -> Unit) {
            if (ended) return
            ended = true
            activity.application.unregisterActivityLifecycleCallbacks(this)
            // A sheet replaced by `present` must not clear its successor.
            if (current === this) current = null
            dialog.dismiss()
            outcome()
        }

        private fun openSettings() {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${activity.packageName}"))
            // A failure to open system settings is swallowed and the sheet stays as it is.
            runCatching { activity.startActivity(intent) }
        }

        /**
         * Strings are looked up by key in the options' locale.
         */
        private fun t(key: String) = SozvAgentStrings.t(options.locale, key)

        private fun visible(shown: Boolean) = if (shown) View.VISIBLE else View.GONE

        private fun label(sp: Float, color: Int) = TextView(activity).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
            setTextColor(color)
            setPadding(0, dp(4), 0, dp(4))
        }

        private fun button(text: String, fill: Int, ink: Int, onClick: () -> Unit) = TextView(activity).apply {
            this.text = text
            setTextColor(ink)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setPadding(dp(16), dp(10), dp(16), dp(10))
            background = GradientDrawable().apply { setColor(fill); cornerRadius = dp(20).toFloat() }
            setOnClickListener { onClick() }
        }

        /**
         * Truncates toward zero: at density 2.75, dp(6) is 16.5 and becomes 16 px.
         */
        private fun dp(v: Int) = (v * activity.resources.displayMetrics.density).toInt()
    }
}
