/*
 * Turns a streaming recognizer into a sequence of finished phrases while the agent is not yet
 * ready, then gives the mic back when asked. start() opens a recognizer segment and a 100 ms
 * ticker. Each segment's Events object keeps its own segment number, so callbacks from a stopped
 * segment are dropped. Partial results update the live tail, and the ticker commits that tail
 * after a pause in speech. Finals emit a phrase and restart the recognizer, and errors retry or
 * give up. agentReady() moves to HANDOFF, stops the recognizer, polls micBusy and waits for a
 * final result or a timeout before DONE.
 */
package one.sozv.chatkit.voice

/**
 * Listens before the agent is ready: streams speech through the [Recognizer],
 * cuts it into phrases on pauses and hands the mic over once [agentReady] is
 * called. Timers run on the [Clock]; the ticker runs only while
 * [State.LISTENING].
 */
class SozvAgentVoicePreroll(
    private val recognizer: Recognizer,
    private val clock: Clock,
    private val micBusy: () -> Boolean,
    private val listener: Listener,
) {
    /** Streaming speech recognizer used for each listening segment. */
    interface Recognizer {
        fun start(events: Events)
        /**
         * stop() is called only at hand-off so a final result can still arrive; every other
         * teardown uses release().
         */
        fun stop()
        fun release()
    }

    interface Events {
        fun onReady()
        fun onRms(rmsDb: Float)
        fun onPartial(text: String)
        /**
         * A null text is treated like an empty one, and the phrase then falls back to the current
         * live tail.
         */
        fun onFinal(text: String?)
        fun onError(code: Int)
    }

    /** Time source and delayed-task scheduler for the engine's timers. */
    interface Clock {
        fun now(): Long
        fun postDelayed(task: Runnable, delayMs: Long)
        fun cancel(task: Runnable)
    }

    interface Listener {
        /** Recognizer live-tail (the current uncommitted phrase), for the UI. */
        fun onLive(text: String?)

        /** Input level 0...1. */
        fun onLevel(level: Double)

        /** Recognizer is ready; reported once. */
        fun onListening()

        /** A finished phrase. */
        fun onPhrase(text: String)

        /** Mic hand-off started. */
        fun onHandoff()

        /** Mic released; [via] tells how, [waitedMs] how long since the hand-off began. */
        fun onMicReleased(via: String, waitedMs: Long)

        /** Recognizer permanently down. */
        fun onUnavailable(reason: String)
    }

    /**
     * LISTENING goes to PAUSED, HANDOFF or UNAVAILABLE. HANDOFF goes to DONE. DONE and UNAVAILABLE
     * are never left.
     */
    enum class State { IDLE, LISTENING, PAUSED, HANDOFF, DONE, UNAVAILABLE }

    var state: State = State.IDLE
        private set

    /** Recognizer live-tail for the UI. */
    var live: String? = null
        private set

    /**
     * Bumped by beginSegment, stopSegment and finishHandoff; any callback whose captured number
     * differs is ignored.
     */
    private var segment = 0
    /**
     * Words of the current segment's cumulative transcript already emitted as phrases; reset
     * whenever a segment starts or ends.
     */
    private var committedWords = 0
    private var lastVoiceAt = 0L
    private var handoffAt = 0L
    /**
     * Shared by the busy and generic retry branches and reset by any new partial text, so it
     * counts consecutive failed attempts.
     */
    private var retries = 0
    /**
     * Never reset, so onListening fires once per instance even across restarts and pauses.
     */
    private var listeningAnnounced = false
    private var heardAny = false
    /**
     * Makes onMicReleased report at most once, whichever path reaches releaseMic first.
     */
    private var micReleased = false

    fun start() {
        // Only IDLE or PAUSED can start; any other state makes this a no-op.
        if (state != State.IDLE && state != State.PAUSED) return
        state = State.LISTENING
        beginSegment()
        // Cancelling first keeps exactly one ticker pending.
        clock.cancel(ticker)
        clock.postDelayed(ticker, TICK_MS)
    }

    /**
     * Pausing commits the live phrase and stops the segment; resuming starts
     * listening again.
     */
    fun setPaused(paused: Boolean) {
        if (paused) {
            if (state != State.LISTENING) return
            // The tail is committed before stopSegment bumps the segment, so a late final from the
            // old segment cannot re-emit it.
            commitLive()
            stopSegment()
            state = State.PAUSED
            listener.onLevel(0.0)
        } else if (state == State.PAUSED) {
            start()
        }
    }

    /**
     * Hands the mic over. While listening, the mic is reported released once
     * [micBusy] reports false, or after a bounded wait.
     */
    fun agentReady() {
        when (state) {
            State.LISTENING -> handoff()
            State.IDLE, State.PAUSED -> {
                state = State.DONE
                // Release is reported at once with zero wait.
                releaseMic(via = "idle", waitedMs = 0)
            }
            State.HANDOFF, State.DONE, State.UNAVAILABLE -> Unit
        }
    }

    /** Stops listening for good. */
    fun end() {
        if (state == State.DONE || state == State.UNAVAILABLE) return
        commitLive()
        stopSegment()
        // A pending hand-off is cut short; since state becomes DONE, a later finishHandoff call
        // returns early.
        clock.cancel(releasePoll)
        clock.cancel(finalTimeout)
        state = State.DONE
    }

    private fun beginSegment() {
        val mine = ++segment
        committedWords = 0
        recognizer.start(
            object : Events {
                override fun onReady() {
                    // Stale segments and callbacks outside LISTENING are ignored.
                    if (mine != segment || state != State.LISTENING) return
                    if (!listeningAnnounced) {
                        listeningAnnounced = true
                        listener.onListening()
                    }
                }

                override fun onRms(rmsDb: Float) {
                    if (mine != segment || state != State.LISTENING) return
                    val level = levelOf(rmsDb)
                    // levelOf maps rmsDb to a level, so the 0.3 threshold means roughly 1.6 dB.
                    // For example, 2 dB gives 4/12 ≈ 0.33, which counts as voice, while 1.5 dB
                    // gives 3.5/12 ≈ 0.29, which does not.
                    if (level >= VOICE_LEVEL) lastVoiceAt = clock.now()
                    listener.onLevel(level)
                }

                override fun onPartial(text: String) {
                    // Partials are still accepted in HANDOFF, so words spoken after stop() keep
                    // the live tail current until the final arrives.
                    if (mine != segment || (state != State.LISTENING && state != State.HANDOFF)) return
                    // Cumulative transcript -> the words not yet committed.
                    val tail = tailAfter(text, committedWords)
                    // An unchanged tail neither resets the pause timer nor notifies the UI.
                    if (tail.isEmpty() || tail == live) return
                    heardAny = true
                    retries = 0
                    live = tail
                    lastVoiceAt = clock.now()
                    listener.onLive(tail)
                }

                override fun onFinal(text: String?) {
                    if (mine != segment) return
                    // If the final adds nothing past the committed words, the uncommitted live
                    // tail is emitted instead.
                    val tail = text?.let { tailAfter(it, committedWords) }.orEmpty()
                    val phrase = tail.ifEmpty { live.orEmpty() }
                    live = null
                    if (phrase.isNotBlank()) {
                        heardAny = true
                        emitPhrase(phrase)
                    } else {
                        listener.onLive(null)
                    }
                    committedWords = 0
                    when (state) {
                        State.LISTENING -> {
                            clock.cancel(restart)
                            // In LISTENING, a new segment begins after RESTART_MS, replacing any
                            // pending restart.
                            clock.postDelayed(restart, RESTART_MS)
                        }
                        State.HANDOFF -> finishHandoff("final")
                        else -> Unit
                    }
                }

                override fun onError(code: Int) {
                    if (mine != segment) return
                    if (state == State.HANDOFF) {
                        // An error during hand-off ends it just like a final result, with the code
                        // in the via string.
                        finishHandoff(via = "error-$code")
                        return
                    }
                    if (state != State.LISTENING) return
                    commitLive()
                    committedWords = 0
                    when {
                        // No speech heard: start a new segment.
                        code == ERROR_NO_MATCH || code == ERROR_SPEECH_TIMEOUT -> {
                            scheduleRestart(RESTART_MS)
                        }
                        code == ERROR_RECOGNIZER_BUSY && retries < MAX_RETRIES -> {
                            ++retries
                            scheduleRestart(BUSY_RETRY_MS)
                        }
                        // Fatal codes end listening immediately, even before retries run out.
                        // ERROR_CLIENT and ERROR_SERVER_DISCONNECTED are not fatal and fall to the
                        // generic branch below.
                        FATAL_ERRORS.contains(code) -> becomeUnavailable("error-$code")
                        retries < MAX_RETRIES -> {
                            ++retries
                            // The recognizer is released before the slower service retry; the busy
                            // branch above keeps it.
                            recognizer.release()
                            scheduleRestart(SERVICE_RETRY_MS)
                        }
                        else -> becomeUnavailable("error-$code")
                    }
                }
            },
        )
    }

    private fun stopSegment() {
        // Invalidates callbacks from the segment being torn down.
        ++segment
        clock.cancel(ticker)
        clock.cancel(restart)
        recognizer.release()
    }

    private fun scheduleRestart(delayMs: Long) {
        clock.cancel(restart)
        clock.postDelayed(restart, delayMs)
    }

    private fun becomeUnavailable(reason: String) {
        stopSegment()
        state = State.UNAVAILABLE
        listener.onLevel(0.0)
        listener.onUnavailable(reason)
        releaseMic(via = "unavailable", waitedMs = 0)
    }

    // --- phrase cutting --------------------------------------------------

    private val ticker = object : Runnable {
        override fun run() {
            // Once state leaves LISTENING the ticker stops rescheduling itself; start() posts it
            // again.
            if (state != State.LISTENING) return
            checkPause()
            clock.postDelayed(this, TICK_MS)
        }
    }

    private fun checkPause() {
        val phrase = live ?: return
        // Take live "hello there" with committedWords 0 and no voice for 700 ms. It is emitted and
        // committedWords becomes 2, so a later partial "hello there friend" yields only "friend".
        if (clock.now() - lastVoiceAt < PHRASE_PAUSE_MS) return
        committedWords += words(phrase).size
        live = null
        emitPhrase(phrase)
    }

    private fun commitLive() {
        val phrase = live ?: return
        committedWords += words(phrase).size
        live = null
        emitPhrase(phrase)
    }

    private fun emitPhrase(text: String) {
        // The UI tail is cleared even when the phrase is blank, and blank phrases are not
        // reported.
        val phrase = text.trim()
        listener.onLive(null)
        if (phrase.isNotEmpty()) listener.onPhrase(phrase)
    }

    // --- hand-off --------------------------------------------------------

    private val restart = Runnable { if (state == State.LISTENING) beginSegment() }
    private val releasePoll = Runnable { pollRelease() }
    /**
     * Ends the hand-off if neither a final nor an error arrives within FINAL_WAIT_MS.
     */
    private val finalTimeout = Runnable { finishHandoff(via = "final_timeout") }

    private fun handoff() {
        state = State.HANDOFF
        handoffAt = clock.now()
        clock.cancel(ticker)
        clock.cancel(restart)
        listener.onLevel(0.0)
        listener.onHandoff()
        // stop rather than release lets the recognizer deliver a final for the trailing speech.
        recognizer.stop()
        // Polled immediately, so a free mic is reported released with a 0 ms wait.
        pollRelease()
        // Bounds the wait for the final result.
        clock.postDelayed(finalTimeout, FINAL_WAIT_MS)
    }

    private fun pollRelease() {
        if (micReleased) return
        // Polls every 20 ms until micBusy is false or 300 ms have passed, which is about 16 polls
        // at most.
        val waited = clock.now() - handoffAt
        if (!micBusy()) {
            releaseMic(via = "released", waitedMs = waited)
        } else if (waited >= RELEASE_MAX_MS) {
            releaseMic(via = "timeout", waitedMs = waited)
        } else {
            clock.postDelayed(releasePoll, RELEASE_POLL_MS)
        }
    }

    private fun releaseMic(via: String, waitedMs: Long) {
        if (micReleased) return
        micReleased = true
        clock.cancel(releasePoll)
        listener.onMicReleased(via, waitedMs)
    }

    private fun finishHandoff(via: String) {
        // Final, error and timeout can each call this, and only the first one while in HANDOFF
        // takes effect.
        if (state != State.HANDOFF) return
        clock.cancel(finalTimeout)
        // After a timeout, the live tail that no final replaced is still emitted.
        commitLive()
        ++segment
        recognizer.release()
        state = State.DONE
        // Skipped if polling already reported the release, so the via of the earlier path stands.
        releaseMic(via, clock.now() - handoffAt)
    }

    companion object {
        const val TICK_MS = 100L
        const val PHRASE_PAUSE_MS = 700L
        const val FINAL_WAIT_MS = 1_500L
        const val RELEASE_POLL_MS = 20L
        const val RELEASE_MAX_MS = 300L
        const val SERVICE_RETRY_MS = 400L
        const val RESTART_MS = 120L
        const val BUSY_RETRY_MS = 250L
        const val MAX_RETRIES = 3
        /**
         * On the levelOf scale, -2 dB maps to 0 and 10 dB maps to 1.
         */
        const val VOICE_LEVEL = 0.3

        /** SpeechRecognizer.ERROR_* (android.speech.SpeechRecognizer). */
        const val ERROR_AUDIO = 3
        const val ERROR_CLIENT = 5
        const val ERROR_SPEECH_TIMEOUT = 6
        const val ERROR_NO_MATCH = 7
        const val ERROR_RECOGNIZER_BUSY = 8
        const val ERROR_INSUFFICIENT_PERMISSIONS = 9
        const val ERROR_SERVER_DISCONNECTED = 11
        const val ERROR_LANGUAGE_NOT_SUPPORTED = 12
        const val ERROR_LANGUAGE_UNAVAILABLE = 13

        /**
         * Errors that retries cannot fix: audio failure, missing mic
         * permission and an unsupported or unavailable recognizer language.
         */
        val FATAL_ERRORS: Set<Int> = setOf(
            ERROR_AUDIO, ERROR_INSUFFICIENT_PERMISSIONS,
            ERROR_LANGUAGE_NOT_SUPPORTED, ERROR_LANGUAGE_UNAVAILABLE,
        )

        /** RMS (dB) mapped to a 0...1 level. */
        fun levelOf(rmsDb: Float): Double = ((rmsDb + 2f) / 12f).coerceIn(0f, 1f).toDouble()

        /**
         * Blank or whitespace-only text yields an empty list, because the empty piece left by
         * split is filtered out.
         */
        fun words(text: String): List<String> = text.trim().split(Regex("\\s+")).filter(String::isNotEmpty)

        /**
         * Words past the first [committedWords] of a cumulative recognizer
         * transcript, joined by single spaces.
         */
        fun tailAfter(text: String, committedWords: Int): String {
            val spoken = words(text)
            // A negative count is treated as zero, and a count past the end yields an empty
            // string.
            return spoken.drop(committedWords.coerceAtLeast(0)).joinToString(" ")
        }
    }
}
