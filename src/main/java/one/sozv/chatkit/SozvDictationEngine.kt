/*
 * Drives dictation as a chain of short recognition segments. Start or resume opens a segment, and
 * recognizer callbacks (or, in demo mode, timed posts that reveal script words) feed partial and
 * final text into the shared transcript. Each closed segment schedules the next one while the
 * state is LISTENING. A segment counter tags every callback and delayed post, so stale ones from
 * an earlier segment are ignored. Errors go through the pure onErrorStep policy, which picks a
 * system-recognizer fallback, the next language attempt, one delayed service retry, closing the
 * segment, or failure. A repeating main-looper tick accumulates speaking time and notifies the UI
 * until finish, cancel or fail stop it.
 */
package one.sozv.chatkit

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.Locale

/**
 * The live dictation engine:
 *  - [confirmed] sentences stay visible after a pause;
 *  - the live phrase is shown in [pending] until its segment closes;
 *  - confirmed sentences can be corrected with [replace].
 *
 * Recognition runs as consecutive short segments; the transcript layer joins them.
 *
 * The recognizer is released on finish, cancel and error.
 *
 * When [demoScript] is set, nothing records: the phrases are revealed word by word
 * like a live transcription.
 */
class SozvDictationEngine(
    context: Context,
    locale: String?,
    /** Demo: a script of phrases. null → live speech recognition. */
    private val demoScript: List<String>?,
    /** UI notification. */
    private val onChange: () -> Unit,
) {
    /**
     * IDLE holds only before start, and LISTENING and PAUSED alternate through pause and resume.
     * FINISHED has no way out, since start, resume and finish all refuse it. PROBLEM is set by
     * fail, and a later finish still moves it to FINISHED.
     */
    enum class State { IDLE, LISTENING, PAUSED, FINISHED, PROBLEM }

    private val context = context
    private val locale: String? = locale
    var state = State.IDLE; private set
    /** The dictation transcript. */
    internal val transcript = SozvDictationTranscript()
    /** Visible confirmed sentences. */
    val confirmed: List<String>
        get() = transcript.confirmed
    /** The live segment is not written into the list until it closes. */
    val pending: List<String>
        get() = transcript.pending
    /** Elapsed speaking time, not wall time: paused time is not counted. */
    var elapsedMs = 0L; private set
    /** Approximate input level 0…1. */
    var level = 0f; private set
    /**
     * A key such as dict_denied or dict_network, set only by fail and never cleared.
     */
    var problem: String? = null; private set

    /** Receives the final text (null if empty) on [finish]. */
    private var finishCallback: ((String?) -> Unit)? = null

    /**
     * Created lazily by recognizer() and nulled by release(), so every path that releases gets a
     * fresh instance on the next beginSegment.
     */
    private var recognizer: SpeechRecognizer? = null
    /**
     * Each beginSegment increments this. Listener callbacks and delayed posts capture it as mine
     * and act only while it still matches.
     */
    private var segment = 0
    /**
     * True from beginSegment until segmentClosed or endSegment. The delayed restart in
     * segmentClosed checks it so that an already open segment is not started twice.
     */
    private var segmentOpen = false
    /**
     * Set by a non-blank partial result. Together with an empty transcript, it decides whether an
     * error counts as nothing heard yet.
     */
    private var heardInSegment = false
    /**
     * Allows one delayed service restart for the whole session and is never reset, so a second
     * client or disconnect failure ends in dict_service.
     */
    private var serviceRetried = false
    /** Consecutive [SpeechRecognizer.ERROR_RECOGNIZER_BUSY]. */
    private var busyInRow = 0
    /** Whether the on-device recognizer is used now. */
    private var onDevice = false
    /** The current speech attempt in the recognizer/language priority order. */
    private var attempt = 0
    /**
     * Index into demoScript of the phrase to play next. It advances when a phrase completes or
     * when a pause cuts a phrase short after words were shown.
     */
    private var demoPhrase = 0
    /**
     * Wall-clock start of the current listening stretch in ms, or 0 while stopped.
     */
    private var activeSince = 0L
    /**
     * Total of finished stretches. For example, 5000 accumulated plus 3000 ms since activeSince
     * gives elapsedMs 8000.
     */
    private var accumulated = 0L
    /**
     * All delayed work posts here: the tick, segment restarts, demo words and the finish tail.
     * removeCallbacksAndMessages(null) in cancel and complete therefore drops every pending step.
     */
    private val main = Handler(Looper.getMainLooper())

    data class Attempt(val language: String, val offline: Boolean)

    /**
     * Built on first use. For example, if recognitionLocale gives ru-RU and the system tag is
     * en-US, the list is ru-RU offline, ru-RU online, en-US online, and the trailing duplicate
     * en-US is dropped.
     */
    private val attempts by lazy {
        val app = recognitionLocale(locale)
        val system = try {
            Locale.getDefault().toLanguageTag()
        } catch (_: Throwable) { null }
        attemptsFor(app, system)
    }

    fun isDemo() = demoScript != null

    val hasText: Boolean get() = transcript.all.isNotEmpty()

    /** Updates the elapsed time and notifies the UI every 250 ms. */
    private val tick = object : Runnable {
        override fun run() {
            if (activeSince > 0) {
                elapsedMs = accumulated + (System.currentTimeMillis() - activeSince)
            }
            onChange()
            // Reposts itself, so it keeps running until stopTick removes it.
            main.postDelayed(this, 250)
        }
    }

    /** Begins listening. */
    fun start() {
        // Only a fresh engine can start; later listening goes through resume.
        if (state != State.IDLE) return
        if (!isDemo()) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
                fail("dict_denied"); return
            }
            // On Android 12+ prefer local processing when available, but never
            // let its absence block the recording itself.
            onDevice = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                SpeechRecognizer.isOnDeviceRecognitionAvailable(context)
            // Fails only when neither recognizer kind exists. When on-device recognition is
            // available, the general availability check is skipped.
            if (!onDevice && !SpeechRecognizer.isRecognitionAvailable(context)) {
                fail("dict_unavailable"); return
            }
        }
        state = State.LISTENING
        activeSince = System.currentTimeMillis()
        main.post(tick)
        beginSegment()
    }

    /** The user denied the microphone. */
    fun denied() {
        if (state == State.IDLE) fail("dict_denied")
    }

    fun pause() {
        if (state != State.LISTENING) return
        state = State.PAUSED
        // Stopping the segment while state is already PAUSED lets the final result still arrive
        // and commit in segmentClosed, without a new segment being scheduled.
        endSegment()
        stopTick()
        level = 0f
        onChange()
    }

    fun resume() {
        if (state != State.PAUSED) return
        state = State.LISTENING
        activeSince = System.currentTimeMillis()
        main.post(tick)
        beginSegment()
    }

    /** Stops and delivers the text (null if empty). */
    fun finish(done: (String?) -> Unit) {
        if (state == State.FINISHED) return
        // Read before the state changes below.
        val wasListening = state == State.LISTENING
        finishCallback = done
        stopTick()
        // Only a live listening session waits for its tail. Setting PAUSED keeps segmentClosed
        // from restarting, and complete runs 1200 ms later with whatever arrived. Demo, paused and
        // errored sessions complete at once.
        if (wasListening && !isDemo()) {
            state = State.PAUSED
            endSegment()                  // give the recognizer a moment for the tail
            main.postDelayed({ complete() }, 1200)
        } else {
            complete()
        }
    }

    fun cancel() {
        if (state == State.FINISHED) return
        // Clearing the callback makes any queued complete return early, and
        // removeCallbacksAndMessages also drops it.
        finishCallback = null
        stopTick()
        release()
        main.removeCallbacksAndMessages(null)
        state = State.FINISHED
    }

    /** Corrects a confirmed sentence. */
    fun replace(index: Int, value: String) {
        transcript.replace(index, value)
        onChange()
    }

    private fun complete() {
        // Runs at most once, because the callback is cleared before use.
        val cb = finishCallback ?: return
        finishCallback = null
        // Commits whatever is still pending, so text from a segment that never closed still
        // reaches the result.
        transcript.commit()
        release()
        main.removeCallbacksAndMessages(null)
        state = State.FINISHED
        // Whitespace-only text yields null.
        cb(transcript.text.trim().takeIf { it.isNotEmpty() })
    }

    private fun beginSegment() {
        // Incremented first, so callbacks from the previous segment stop matching before anything
        // else happens.
        val mine = ++segment
        segmentOpen = true
        heardInSegment = false
        transcript.newTask()
        onChange()
        if (isDemo()) { playDemo(mine); return }
        // If a recognizer cannot be created, the session ends with dict_unavailable.
        val rec = recognizer() ?: run { fail("dict_unavailable"); return }

        rec.setRecognitionListener(object : RecognitionListener {
            // Reaching the ready state ends a busy streak.
            override fun onReadyForSpeech(params: Bundle?) { busyInRow = 0 }
            override fun onRmsChanged(rmsdB: Float) {
                // Maps rmsdB linearly so that -2 gives 0 and 10 gives 1. For example, 4 dB gives
                // 6/12 = 0.5, and values outside that range are clamped.
                if (mine == segment) level = ((rmsdB + 2f) / 12f).coerceIn(0f, 1f)
            }
            override fun onPartialResults(results: Bundle?) {
                if (mine != segment) return
                best(results)?.let {
                    transcript.result(it, isFinal = false)
                    heardInSegment = true
                    onChange()
                }
            }
            override fun onResults(results: Bundle?) {
                if (mine != segment) return
                // A missing or blank final hypothesis is passed on as null.
                transcript.result(best(results), isFinal = true)
                onChange()
                segmentClosed()
            }
            override fun onError(error: Int) {
                if (mine != segment) return
                Log.i(TAG, "error $error onDevice=$onDevice " +
                    "attempt=$attempt lang=${attempts.getOrNull(attempt)?.language} " +
                    "offline=${attempts.getOrNull(attempt)?.offline}")
                // Once any text exists, every error except insufficient permissions only closes
                // the segment. Recognizer and language fallbacks apply only before anything was
                // heard.
                val nothingHeard = !heardInSegment && transcript.all.isEmpty()
                when (
                    val step = onErrorStep(
                        error = error,
                        onDevice = onDevice,
                        nothingYet = nothingHeard,
                        attempt = attempt,
                        attempts = attempts.size,
                        serviceRetried = serviceRetried,
                        busyInRow = busyInRow,
                    )
                ) {
                    // Release is required because recognizer() would otherwise reuse the on-device
                    // instance. The attempt list restarts from its first entry.
                    ErrorStep.SystemRecognizer -> {
                        onDevice = false
                        attempt = 0
                        release()
                        if (state == State.LISTENING) beginSegment()
                    }
                    ErrorStep.NextAttempt -> {
                        attempt += 1
                        release()
                        if (state == State.LISTENING) beginSegment()
                    }
                    // The restart is delayed by SERVICE_RETRY_DELAY_MS and skipped if a pause,
                    // finish or newer segment came in between.
                    ErrorStep.RetryService -> {
                        serviceRetried = true
                        release()
                        main.postDelayed({
                            if (state == State.LISTENING && mine == segment) beginSegment()
                        }, SERVICE_RETRY_DELAY_MS)
                    }
                    // Counts consecutive busy errors. Once busyInRow reaches 10, a busy error with
                    // nothing heard fails with dict_service.
                    ErrorStep.Busy -> { busyInRow += 1; segmentClosed() }
                    ErrorStep.SegmentClosed -> segmentClosed()
                    is ErrorStep.Fail -> {
                        if (step.key == "dict_failed") {
                            Log.w(
                                TAG,
                                "dictation failed: error $error"
                            )
                        }
                        fail(step.key)
                    }
                }
            }
            override fun onBeginningOfSpeech() {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })

        // Falls back to the last attempt if the index ran past the list.
        val current = attempts.getOrElse(attempt) { attempts.last() }
        // In on-device mode the attempt language is ignored, the app locale is used, and offline
        // is always preferred.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE,
                if (onDevice) recognitionLocale(locale) else current.language)
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, onDevice || current.offline)
            .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName)

        // A throwing startListening gets the same single delayed retry as RetryService, then
        // dict_service.
        try {
            rec.startListening(intent)
        } catch (t: Throwable) {
            Log.w(TAG, "startListening failed: ${t.message}")
            if (!serviceRetried) {
                serviceRetried = true
                release()
                main.postDelayed({
                    if (state == State.LISTENING && mine == segment) beginSegment()
                }, SERVICE_RETRY_DELAY_MS)
            } else fail("dict_service")
        }
    }

    private fun recognizer(): SpeechRecognizer? {
        recognizer?.let { return it }
        val created = try {
            // The version check limits createOnDeviceSpeechRecognizer to Android 12+; otherwise
            // the standard recognizer is created. Any exception becomes null.
            if (onDevice && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
            else SpeechRecognizer.createSpeechRecognizer(context)
        } catch (_: Throwable) { null } ?: return null
        recognizer = created
        return created
    }

    private fun segmentClosed() {
        transcript.commit()
        segmentOpen = false
        onChange()
        // Outside LISTENING the segment is only committed, never restarted.
        if (state != State.LISTENING) return
        // The segment has ended; start the next one shortly after.
        val mine = segment
        main.postDelayed({
            // Restarts only if the engine is still listening, no newer segment began and none is
            // open.
            if (state == State.LISTENING && segment == mine && !segmentOpen) beginSegment()
        }, 150)
    }

    private fun endSegment() {
        // An already closed segment is left alone, so repeated calls do nothing.
        if (!segmentOpen) return
        segmentOpen = false
        // No recognizer result will close a demo segment, so the partial phrase is committed here,
        // and a resume goes on with the next phrase instead of repeating the committed words.
        if (isDemo()) { if (pending.isNotEmpty()) demoPhrase += 1; transcript.commit(); return }
        // stopListening ends capture so that the final result can still arrive. Any exception it
        // throws is ignored.
        try { recognizer?.stopListening() } catch (_: Throwable) {}
    }

    /** Demo: phrases come out like live transcription — word by word on each pass. */
    private fun playDemo(mine: Int) {
        val script = demoScript ?: return
        // Once the script is used up, the segment stays open with no output until pause or finish.
        if (demoPhrase >= script.size) return
        val phrase = SozvDictationTranscript.split(script[demoPhrase])
        // Word i (counting from 0) appears at (i+1)·220 ms as the first i+1 words. For example,
        // four words appear at 220, 440, 660 and 880 ms, and the final result comes at 1320 ms.
        phrase.forEachIndexed { index, _ ->
            main.postDelayed({
                if (mine != segment || state != State.LISTENING) return@postDelayed
                // Level cycles through 0.35, 0.55 and 0.75 by word index.
                level = 0.35f + (index % 3) * 0.2f
                transcript.result(phrase.take(index + 1).joinToString(" "), isFinal = false)
                onChange()
            }, (index + 1) * 220L)
        }
        main.postDelayed({
            if (mine == segment && state == State.LISTENING) {
                demoPhrase += 1
                transcript.result(phrase.joinToString(" "), isFinal = true)
                segmentClosed()
            }
        }, (phrase.size + 2) * 220L)
    }

    private fun best(results: Bundle?): String? {
        // Only the first entry of the result list is used, and a blank or missing one gives null.
        val list = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
        return list?.firstOrNull()?.takeIf { it.isNotBlank() }
    }

    sealed class ErrorStep {
        object SystemRecognizer : ErrorStep()
        object NextAttempt : ErrorStep()
        object RetryService : ErrorStep()
        object SegmentClosed : ErrorStep()
        object Busy : ErrorStep()
        data class Fail(val key: String) : ErrorStep()
    }

    private fun fail(key: String) {
        problem = key
        state = State.PROBLEM
        stopTick()
        release()
        onChange()
    }

    private fun stopTick() {
        // A second call adds nothing, because activeSince is already 0.
        if (activeSince > 0) accumulated += (System.currentTimeMillis() - activeSince)
        activeSince = 0
        elapsedMs = accumulated
        main.removeCallbacks(tick)
    }

    private fun release() {
        // The recognizer is cancelled and then destroyed, with exceptions ignored. It is nulled
        // regardless, so the next recognizer() call creates a new one.
        try { recognizer?.cancel(); recognizer?.destroy() } catch (_: Throwable) {}
        recognizer = null
    }

    companion object {
        private const val ERROR_LANGUAGE_NOT_SUPPORTED = 12
        private const val ERROR_LANGUAGE_UNAVAILABLE = 13
        private const val ERROR_SERVER_DISCONNECTED = 11
        private const val SERVICE_RETRY_DELAY_MS = 400L
        private const val TAG = "SozvDictation"

        /**
         * Adds a region to four known languages; any other value from SozvAgentStrings.language is
         * returned unchanged.
         */
        fun recognitionLocale(locale: String?): String {
            val language = SozvAgentStrings.language(locale)
            return mapOf(
                "ru" to "ru-RU",
                "en" to "en-US",
                "es" to "es-ES",
                "ka" to "ka-GE",
            )[language] ?: language
        }

        /**
         * Recognition attempts in priority order: the app language with offline
         * preference, then without it, the system language, then English.
         * Duplicates (case-insensitive language and offline flag) are dropped.
         */
        internal fun attemptsFor(
            language: String,
            systemLanguage: String?,
        ): List<Attempt> {
            // A blank system tag is dropped, and the system attempt never prefers offline.
            val system = systemLanguage?.takeIf { it.isNotBlank() }
                ?.let { Attempt(it, false) }
            // distinctBy keeps the first occurrence, so the priority order survives. For example,
            // en-US with system EN-US leaves only en-US offline and en-US online.
            return listOfNotNull(
                Attempt(language, true),
                Attempt(language, false),
                system,
                Attempt("en-US", false),
            ).distinctBy { it.language.lowercase(Locale.ROOT) to it.offline }
        }

        /** UI-independent error policy; Android-specific actions are in the caller. */
        internal fun onErrorStep(
            error: Int,
            onDevice: Boolean,
            nothingYet: Boolean,
            attempt: Int,
            attempts: Int,
            serviceRetried: Boolean,
            busyInRow: Int,
        ): ErrorStep {
            val languageUnavailable = error == ERROR_LANGUAGE_NOT_SUPPORTED ||
                error == ERROR_LANGUAGE_UNAVAILABLE
            // Order matters. Permission failure wins over everything, and no-match or timeout
            // always just close the segment. After that, any error once text exists closes the
            // segment.
            return when {
                error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
                    ErrorStep.Fail("dict_denied")
                error == SpeechRecognizer.ERROR_NO_MATCH ||
                    error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT ->
                    ErrorStep.SegmentClosed
                error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY && busyInRow < 10 ->
                    ErrorStep.Busy
                !nothingYet -> ErrorStep.SegmentClosed
                // On-device language errors first fall back to the system recognizer, and then the
                // attempt list is walked. With three attempts, indexes 0 and 1 give NextAttempt
                // and index 2 fails with dict_language.
                languageUnavailable && onDevice -> ErrorStep.SystemRecognizer
                languageUnavailable && attempt + 1 < attempts -> ErrorStep.NextAttempt
                languageUnavailable -> ErrorStep.Fail("dict_language")
                (
                    error == SpeechRecognizer.ERROR_CLIENT ||
                        error == ERROR_SERVER_DISCONNECTED
                    ) && !serviceRetried -> ErrorStep.RetryService
                // Busy errors get here only once busyInRow is 10 or more, and client or disconnect
                // errors only after the single retry.
                error == SpeechRecognizer.ERROR_CLIENT ||
                    error == ERROR_SERVER_DISCONNECTED ||
                    error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY ->
                    ErrorStep.Fail("dict_service")
                error == SpeechRecognizer.ERROR_NETWORK ||
                    error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT ||
                    error == SpeechRecognizer.ERROR_SERVER -> ErrorStep.Fail("dict_network")
                error == SpeechRecognizer.ERROR_AUDIO -> ErrorStep.Fail("dict_audio")
                else -> ErrorStep.Fail("dict_failed")
            }
        }
    }
}
