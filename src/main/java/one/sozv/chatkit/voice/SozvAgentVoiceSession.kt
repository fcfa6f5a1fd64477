/*
 * Runs one voice conversation with an agent on the main looper. A tap starts an on-device preroll
 * recognizer that can transcribe speech before any call exists, and a resolver later supplies call
 * args. start() then presents the call and wires the signaling callbacks. Spoken phrases and typed
 * lines appear in entries at once, then wait in the outbox or in queued until they can be sent
 * over signaling, with an ack timeout and a chat-API fallback. Talk levels, transcript lines, call
 * state and agent events all feed SozvAgentVoiceMachine, and its tick effects, read back through
 * refresh(), drive the listener, observers and strip. A generation counter orphans callbacks from
 * calls left behind by retry, supersede or call-screen takeover.
 */
package one.sozv.chatkit.voice

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import one.sozv.chatkit.SozvAgentSnippetEvent
import one.sozv.chatkit.SozvAgentStrings
import one.sozv.chatkit.SozvChatAgent
import one.sozv.chatkit.SozvChatArgs
import one.sozv.chatkit.SozvChatKit
import one.sozv.chatkit.SozvChatSendError
import one.sozv.chatkit.SozvChatSendListener
import one.sozv.chatkit.SozvChatSendResult
import one.sozv.chatkit.SozvForeground
import one.sozv.chatkit.SozvSnippetAction
import one.sozv.chatkit.SozvSnippetView
import one.sozv.chatkit.call.NativeCallTalkLevel
import one.sozv.chatkit.call.NativeCallTalkLevels
import one.sozv.chatkit.call.NativeOngoingCallSource
import one.sozv.chatkit.call.SozvCallRuntime
import one.sozv.chatkit.call.SozvCallTranscriptLine
import one.sozv.chatkit.call.SozvCallTranscriptStore
import one.sozv.chatkit.call.SozvTenantCall
import one.sozv.chatkit.call.SozvTenantCallArgs
import one.sozv.chatkit.call.SozvTenantCallObserver
import one.sozv.chatkit.call.SozvTenantCallPhase
import one.sozv.chatkit.call.SozvTenantCallState
import one.sozv.chatkit.call.SozvTenantCallStateListener
import one.sozv.chatkit.call.SozvTenantProtocol
import one.sozv.chatkit.call.SozvTenantRoomSignaling
import org.json.JSONObject

/**
 * One voice conversation with an agent: drives the call, the preroll recognizer, talk levels
 * and the transcript, and reports state to its listener and observers. Public calls hop to
 * the main thread.
 */
class SozvAgentVoiceSession internal constructor(
    context: Context,
    agent: SozvChatAgent,
    internal val options: SozvAgentVoiceOptions,
    internal val listener: SozvAgentVoiceListener?,
    tapAtMs: Long,
    /** A demo session: no real call or recognizer, driven through the demo hooks. */
    internal val demo: Boolean = false,
) {
    /**
     * Made from a companion counter that is incremented once per constructed session.
     */
    internal val id: String = "voice-${++counter}"
    private val appContext = context.applicationContext
    /**
     * Signaling callbacks, timeouts, retries and the ticker are all posted through this handler
     * onto the main looper.
     */
    internal val main = Handler(Looper.getMainLooper())
    internal val log = SozvAgentVoiceLog(tapAtMs)

    /**
     * Replaced by the agent carried in the resolved args when start() receives them.
     */
    internal var agent: SozvChatAgent = agent
        private set
    /**
     * Stays null until start(). While null, send() queues text, and flushPreroll() and
     * onAgentEvent() return early.
     */
    internal var args: SozvTenantCallArgs? = null
        private set
    /**
     * Kept so that retry() can resolve again when no args ever arrived.
     */
    private var resolver: SozvAgentVoiceResolver? = null
    /**
     * retry() swaps in a fresh machine. Code that holds the old machine across a retry would act
     * on a discarded instance.
     */
    internal var machine: SozvAgentVoiceMachine = newMachine(tapAtMs)
        private set

    /** Typed before the call args are known; delivered once they arrive. */
    internal val queued = ArrayList<String>()
    /**
     * Set by beginAtTap(). Cleared by stopPreroll(), by start() when the call is already live, and
     * by finishSession().
     */
    private var preroll: SozvAgentVoicePreroll? = null
    /**
     * Holds preroll phrases until flushPreroll() can send them one at a time. start() and retry()
     * reset its call flags, and the takeover and live-call paths drain it.
     */
    private val outbox = SozvAgentVoicePrerollOutbox()
    /** Client ids of preroll phrases and typed lines, skipped when the transcript echoes them back. */
    private val ownMessageIds = HashSet<String>()
    private val audio = SozvAgentVoiceAudio(context)
    /**
     * Numbers the ids of preroll entries: the first is "preroll:1", the next "preroll:2", and so
     * on.
     */
    private var prerollCounter = 0
    /**
     * Set when no recognizer exists, when mic permission is denied, or when the recognizer reports
     * itself unavailable. screenState() then drops the connecting hint and raises its last flag
     * during user-turn phases.
     */
    private var prerollUnavailable = false
    /** The user line the preroll is still hearing; closed by the next phrase. */
    private var liveEntry: Entry? = null
    /**
     * Once true it never goes back. Later releaseCapture() calls do nothing, and retry() no longer
     * unpauses the preroll.
     */
    private var captureReleased = false
    /**
     * Posted by onStartAck() after CHAT_JOIN_WAIT_MS (1500 ms). If no chat-joined signal has
     * arrived by then, it marks the chat as joined anyway so that queued phrases start flowing.
     */
    private val chatJoinFallback = Runnable {
        if (!outbox.chatJoined && !isEnded) {
            outbox.chatJoined = true
            log.mark("chat_join_wait_over")
            flushPreroll()
        }
    }
    /**
     * Receives recognizer callbacks from the preroll and maps them onto the transcript, the
     * machine and capture release.
     */
    private val prerollListener = object : SozvAgentVoicePreroll.Listener {
        override fun onListening() { log.markOnce("listening", "by=preroll") }
        override fun onLive(text: String?) { onPrerollLive(text) }
        override fun onPhrase(text: String) { onPrerollPhrase(text) }
        // The handoff time is used later to log the gap until the call's own mic reports "ok".
        override fun onHandoff() { handoffAt = now(); log.mark("preroll_stop") }
        // A preroll level counts as the user's level. The agent's level stays whatever the call
        // last reported.
        override fun onLevel(level: Double) {
            if (isEnded) return
            prerollLevel = level
            levelMe = level
            machine.onLevels(level, levelThem, now())
            handleEffects(machine.tick(now()))
            refresh()
        }
        // The preroll has let go of the mic, so capture can move over to the call.
        override fun onMicReleased(via: String, waitedMs: Long) {
            log.mark("preroll_released", "via=$via wait=${waitedMs}ms")
            releaseCapture(via)
        }
        override fun onUnavailable(reason: String) {
            prerollUnavailable = true
            log.mark("preroll_unavailable", reason)
            refresh(force = true)
        }
    }

    /** Transcript lines in arrival order, capped at [MAX_ENTRIES]. */
    internal val entries = ArrayList<Entry>()
    /**
     * Maps each snippet messageKey to the time it was first seen. screenState() only shows a
     * snippet first seen at or after the user's last line.
     */
    private val snippetSeen = HashMap<String, Long>()
    /**
     * The latest snippet list from call state, replaced as a whole on each change.
     */
    private var snippets: List<SozvAgentSnippetEvent> = emptyList()

    /**
     * A weak reference, so the session does not keep a closed activity in memory.
     */
    private var screen: WeakReference<Activity>? = null
    private var collapsedNow = false
    /**
     * Non-null means ended. isEnded is derived from it, and finishSession() sets it exactly once.
     */
    private var endedReason: String? = null
    /**
     * refresh() uses these last-sent values so it notifies only on change.
     */
    private var lastPublic: SozvAgentVoiceState? = null
    private var lastScreen: SozvAgentVoiceScreen? = null
    private var lastPhase: SozvAgentVoiceMachine.Phase? = null
    /**
     * Being a set, adding the same observer twice keeps one copy. The copy-on-write set lets an
     * observer add or remove observers during a notification pass.
     */
    private val observers = CopyOnWriteArraySet<() -> Unit>()

    // live inputs
    internal var levelMe = 0.0
        private set
    internal var levelThem = 0.0
        private set
    /**
     * The last level from the preroll. levelListener takes the higher of this and the call's level
     * while the preroll is listening.
     */
    private var prerollLevel = 0.0
    /**
     * Taken from the start ack. It stays null when the ack carries no value.
     */
    internal var callText: Boolean? = null
        private set
    /**
     * The newest spoken answer text from voice-state events. screenState() uses it only if
     * bridgeAnswerAt is not older than the user's last line.
     */
    private var bridgeAnswer: String? = null
    private var bridgeAnswerAt = 0L
    private var handoffAt = 0L
    /**
     * refresh() sets this when the phase enters SPEAK. screenState() derives how many words of the
     * answer to reveal from it.
     */
    private var speakStartedAt = 0L
    /**
     * The user's mute intent. start() reapplies it to the call, and retry() reapplies it to the
     * new machine.
     */
    private var wantMuted = false
    /**
     * True from start() until onCallEnded(). stopPreroll() releases capture only while it is true.
     */
    private var callAlive = false
    /** Defer mic capture until release: the preroll transcriber owns it meanwhile. */
    private var captureDeferred = false

    /**
     * Level and call-state events for any other call id are ignored by comparing against this.
     */
    private var subscribedCallId: String? = null
    private var subscribedRoom: String? = null
    private var signaling: SozvTenantRoomSignaling? = null
    /**
     * Bumped by start(), retry(), supersede() and takeOverByCallScreen(). Every callback captures
     * the value it was created under and does nothing once the value has moved on.
     */
    internal var generation = 0

    // Demo state: the recognizer a demo session uses instead of the platform one.
    internal var demoRecognizer: SozvAgentVoicePreroll.Recognizer? = null
    internal var earconPlayed = false

    /**
     * Re-posts itself every TICK_MS (200 ms) until the session ends, so the machine's timed
     * effects fire even without input events.
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (isEnded) return
            tick()
            main.postDelayed(this, TICK_MS)
        }
    }

    // ---- public ----

    val state: SozvAgentVoiceState
        get() = if (isEnded) SozvAgentVoiceState.ENDED else machine.publicState(now())

    val isAgentReady: Boolean get() = machine.ready
    val isMuted: Boolean get() = machine.muted
    val isCollapsed: Boolean get() = collapsedNow
    val isEnded: Boolean get() = endedReason != null
    val failureReason: String? get() = machine.failure
    val roomToken: String? get() = args?.roomToken
    /**
     * Derived from the room token, so it is null until args exist.
     */
    val callId: String? get() = args?.let { SozvTenantCall.callIdFor(it.roomToken) }

    /** Mute toggles the call session mic immediately — no need to be on the call screen. */
    fun setMuted(muted: Boolean) = onMain {
        if (isEnded) return@onMain
        wantMuted = muted
        machine.onMuted(muted)
        // The preroll is paused or resumed only before the agent is ready and while no failure is
        // set. After that, mute reaches only the machine and the call runtime.
        if (!machine.ready && machine.failure == null) preroll?.setPaused(muted)
        callId?.let { if (!demo) SozvCallRuntime.setMuted(it, muted) }
        refresh(force = true)
    }

    /** Send a typed message into the room; held back until the call args are known. */
    fun send(text: String) = onMain {
        // Text that is empty after trimming is dropped, as is anything sent after the session
        // ended.
        val clean = text.trim()
        if (clean.isEmpty() || isEnded) return@onMain
        // Optimistic line first.
        val clientMessageId = SozvAgentVoiceProtocol.newClientMessageId()
        // Keeping the client id in ownMessageIds makes onTranscript() skip the server's echo of
        // this line.
        entries += Entry("typed:$clientMessageId", fromSelf = true, text = clean, partial = false, seenAt = now())
        ownMessageIds += clientMessageId
        machine.onUserText(now())
        // Each listener call is wrapped in runCatching so that a throwing listener cannot
        // interrupt session updates.
        listener?.let { runCatching { it.onTranscript(ROLE_USER, clean, true) } }
        val current = args
        // Queued text is sent later by start(), under a freshly generated client id.
        if (current == null) queued += clean else deliver(current, clean, clientMessageId)
        refresh(force = true)
    }

    /** Hide the voice UI without ending the session. */
    fun collapse() = onMain {
        if (isEnded) return@onMain
        // screen is cleared before finishing the activity. Its later onScreenClosed() then finds
        // no match and returns without collapsing a second time.
        val activity = screen?.get()
        screen = null
        if (activity != null && !activity.isFinishing) activity.finish()
        setCollapsed(true)
    }

    /** Show the voice UI again. */
    fun expand() = onMain {
        // Falls back to the application context when no activity is in the foreground.
        expand(SozvForeground.activity() ?: appContext)
    }

    /** Opens this session's voice UI. */
    internal fun expand(context: Context) {
        if (isEnded) return
        SozvAgentVoice.launch(context, this)
    }

    /** Hang up: also ends the underlying call if it is the current one. */
    fun end() = onMain { endWith(SozvAgentVoice.REASON_LOCAL) }

    // ---- internal (manager) ----

    internal fun beginAtTap(localeHint: String?, roomToken: String? = null) {
        // Order matters: audio begins, then a live call for the room blocks the preroll, then the
        // recognizer is chosen, and only with permission does it start.
        if (isEnded) return
        if (!demo) audio.begin()
        // A call is already live for this room: no second recognizer over its mic.
        if (roomToken != null && SozvCallRuntime.hasActiveCall(SozvTenantCall.callIdFor(roomToken))) {
            log.mark("preroll_skipped", "call_live")
            return
        }
        // A demo session uses demoRecognizer, so a demo without one is marked unavailable too.
        // Otherwise a disabled preroll or an unsupported device yields no recognizer.
        val recognizer: SozvAgentVoicePreroll.Recognizer? = when {
            demo -> demoRecognizer
            !options.preroll -> null
            SozvAgentVoiceRecognizer.isSupported(appContext) ->
                SozvAgentVoiceRecognizer(appContext, localeHint ?: locale)
            else -> null
        }
        if (recognizer == null) {
            prerollUnavailable = true
            log.mark("preroll_unavailable", if (options.preroll) "no_on_device" else "off")
            return
        }
        // configure() later tells signaling to hold off capture while this is set and capture has
        // not yet been released.
        captureDeferred = true
        val pre = SozvAgentVoicePreroll(
            recognizer,
            SozvAgentVoiceMainClock(),
            // Whether the mic is busy elsewhere (never in demo).
            { !demo && SozvAgentVoiceRecognizer.micBusy(appContext) },
            prerollListener,
        )
        preroll = pre
        // Without permission the preroll stays IDLE until onMicPermissionResult() starts it.
        if (!demo && !SozvAgentVoiceRecognizer.hasPermission(appContext)) {
            // Started from onMicPermissionResult once granted.
            return
        }
        pre.start()
    }

    /** Mic permission answered: start the waiting preroll, or mark it unavailable. */
    internal fun onMicPermissionResult(granted: Boolean) = onMain {
        // Acts only while the preroll still waits in IDLE and the agent is not ready. A grant
        // while muted leaves the preroll idle.
        val pre = preroll
        if (pre == null || isEnded || machine.ready) return@onMain
        if (granted && pre.state == SozvAgentVoicePreroll.State.IDLE && !wantMuted) {
            pre.start()
        } else if (!granted && pre.state == SozvAgentVoicePreroll.State.IDLE) {
            prerollUnavailable = true
            log.mark("preroll_unavailable", "permission")
            refresh(force = true)
        }
    }

    /**
     * Sets args and agent, registers and subscribes under the call id, starts the ticker, and only
     * then presents the call, so the first callbacks find the session wired.
     */
    internal fun start(resolved: SozvTenantCallArgs) {
        if (isEnded) return
        val current = prepareArgs(resolved)
        args = current
        current.agent?.let { agent = it }
        val sessionCallId = SozvTenantCall.callIdFor(current.roomToken)
        SozvAgentVoice.register(sessionCallId, this)
        subscribe(current.roomToken, sessionCallId)
        startTicker()
        callAlive = true
        if (demo) {
            // Demo: no real call; the demo hooks drive the machine.
            refresh(force = true)
            return
        }
        // Each start gets a new generation, so end and signaling callbacks from an earlier
        // presentVoice are ignored.
        val startGeneration = ++generation
        // Reset so that the check after presentVoice sees only a signaling handover made during
        // this call.
        signaling = null
        outbox.resetCall()
        log.mark("start")
        SozvTenantCall.presentVoice(
            appContext,
            current,
            { if (startGeneration == generation) onCallEnded() },
            { sig -> configure(sig, startGeneration) },
        )
        // No signaling handed over: the call is already live, so the preroll yields and its
        // phrases go out directly.
        if (signaling == null && startGeneration == generation) {
            // Ending the preroll here marks capture as released without asking the runtime. Its
            // drained phrases go through deliver(), which with no signaling falls back to the chat
            // API at once.
            preroll?.let { pre ->
                log.mark("preroll_over_live_call")
                pre.end()
                preroll = null
                captureReleased = true
                for (item in outbox.drain()) deliver(current, item.text, item.clientMessageId)
            }
        }
        // Mute chosen before the call existed is applied to the call now.
        if (wantMuted) SozvCallRuntime.setMuted(sessionCallId, true)
        // Messages typed before the args arrived go out now.
        val typed = queued.toList()
        queued.clear()
        for (text in typed) deliver(current, text, SozvAgentVoiceProtocol.newClientMessageId().also { ownMessageIds += it })
        refresh(force = true)
    }

    /** Fails the session when no call could be started. */
    internal fun failWithoutCall() {
        // Marks the failure with the localized refusal text and pauses the preroll. The ticker
        // keeps the machine ticking and the UI refreshing.
        machine.onFailed(SozvAgentStrings.t(locale, "call_refused"))
        preroll?.setPaused(true)
        startTicker()
        refresh(force = true)
    }

    /**
     * The resolver may answer at most once. Whichever of onResolved and onFailed comes first wins,
     * its result is posted to the main looper, and it is dropped if a retry has since changed the
     * generation.
     */
    internal fun resolveWith(next: SozvAgentVoiceResolver) {
        resolver = next
        startTicker()
        val startGeneration = generation
        val once = AtomicBoolean(false)
        // Settles once; ignored after a retry moved the generation on.
        val resolution = object : SozvAgentVoiceResolution {
            override fun onResolved(args: SozvTenantCallArgs) {
                if (!once.compareAndSet(false, true)) return
                onMain { if (startGeneration == generation) start(args) }
            }

            override fun onFailed(reason: String?) {
                if (!once.compareAndSet(false, true)) return
                onMain { if (startGeneration == generation) failWithoutCall() }
            }
        }
        // A resolver that throws is treated as a failure carrying the exception message.
        runCatching { next.resolve(resolution) }.onFailure {
            Log.w(SozvAgentVoiceLog.TAG, "resolver failed", it)
            resolution.onFailed(it.message)
        }
    }

    // ---- call wiring ----

    private fun configure(sig: SozvTenantRoomSignaling, startGeneration: Int) {
        // Receives the signaling for the call started under startGeneration, sets its flags, and
        // wires every callback to post back to main under the same generation check.
        signaling = sig
        // Capture is deferred only while the preroll still holds the mic.
        sig.deferCapture = captureDeferred && !captureReleased
        sig.earlyOfferWanted = true
        sig.requestPrepare()
        // A positive warmedAtMs means the connection was prewarmed, and its age is logged.
        // Otherwise a miss is logged.
        if (sig.warmedAtMs > 0) {
            log.mark("prewarm", "hit age=${now() - sig.warmedAtMs}ms")
        } else {
            log.mark("prewarm", "miss")
        }
        sig.onAgentCallStarted = { ack ->
            main.post { if (startGeneration == generation) onStartAck(ack) }
        }
        sig.onAgentEvent = { event, payload ->
            main.post { if (startGeneration == generation) onAgentEvent(event, payload) }
        }
        sig.onTransport = { up ->
            main.post {
                if (startGeneration == generation) {
                    if (up) log.markOnce("socket", if (sig.warmedAtMs > 0) "prewarm" else null)
                    machine.onTransport(up, now())
                    refresh()
                }
            }
        }
        sig.onLocalMediaState = { report ->
            if (report.audioState == "ok") main.post {
                if (startGeneration != generation) return@post
                log.markOnce("listening", "by=webrtc")
                log.markOnce("webrtc_mic", handoffAt.takeIf { it > 0 }?.let { "gap=${now() - it}ms" })
            }
        }
        sig.onMediaMark = { label, info ->
            main.post { if (startGeneration == generation) log.markOnce(label, info) }
        }
        // Both the chat join and the start ack set outbox flags, then try a flush.
        sig.onChatJoined = {
            main.post {
                if (startGeneration == generation) {
                    outbox.chatJoined = true
                    flushPreroll()
                }
            }
        }
        sig.onAgentCallRefused = { error ->
            main.post { if (startGeneration == generation) onRefused(error) }
        }
    }

    /**
     * Records the ack's call-text flag, marks the call as started, arms the chat-join grace and
     * flushes. It may then hand the call to the call screen, which ends this session.
     */
    private fun onStartAck(ack: JSONObject?) {
        val parsed = SozvAgentVoiceProtocol.startAck(ack)
        log.mark(
            "start_ack",
            "voice_ui=${parsed.voiceUi ?: "-"} call_text=${parsed.callText ?: "-"} join=${if (parsed.joinAccepted) "accepted" else "-"}",
        )
        callText = parsed.callText
        outbox.callStarted = true
        // Cleared first so that a repeated ack leaves only one pending fallback.
        main.removeCallbacks(chatJoinFallback)
        // Give the chat join a short grace before the outbox stops waiting for it.
        main.postDelayed(chatJoinFallback, CHAT_JOIN_WAIT_MS)
        flushPreroll()
        if (machine.shouldUseCallScreen(parsed.voiceUi)) switchToCallScreen()
    }

    private fun onAgentEvent(event: String, payload: JSONObject?) {
        // Events arriving before args exist are dropped.
        val current = args ?: return
        val roomToken = current.roomToken
        val t = now()
        when (event) {
            SozvAgentVoiceProtocol.EVENT_CALL_STATE -> SozvAgentVoiceProtocol.callState(payload, roomToken)?.let {
                if (it.state == "connected") log.markOnce("connected")
                machine.onCallState(it.state, t)
            }
            SozvAgentVoiceProtocol.EVENT_VOICE_STATE -> SozvAgentVoiceProtocol.voiceState(payload, roomToken)?.let {
                machine.onVoiceState(it.state, it.text, t, it.full)
                if (it.state == "speaking" && (it.full ?: it.text) != null) {
                    // Keep the newest spoken answer; its timestamp moves only for a new turn.
                    if (bridgeAnswer == null || bridgeAnswerAt < entries.lastOrNull { e -> e.fromSelf }?.seenAt ?: 0L) {
                        bridgeAnswerAt = t
                    }
                    bridgeAnswer = it.full ?: it.text
                }
            }
            else -> {}
        }
        // Effects are handled before the forced refresh, so the UI reflects any READY or idle
        // change from this event.
        handleEffects(machine.tick(t))
        refresh(force = true)
    }

    private fun onRefused(error: String) {
        log.mark("refused", error)
        // The refusal error is mapped to a localized message key.
        machine.onFailed(
            SozvAgentStrings.t(
                locale,
                SozvTenantProtocol.agentRefusalKey(error),
            ),
        )
        preroll?.setPaused(true)
        refresh(force = true)
    }

    private fun onCallEnded() {
        // Reasons starting with "local-" always finish the session. A non-local end before
        // readiness instead leaves a failed session open, with the preroll paused.
        val reason = SozvTenantCall.lastEndReason ?: "ended"
        callAlive = false
        unsubscribe()
        if (!machine.ready && !reason.startsWith("local-") && machine.failure == null) {
            // The call died before the agent was ready.
            log.mark("ended_before_ready", reason)
            machine.onFailed(SozvAgentVoiceStrings.t(locale, "off_title"))
            preroll?.setPaused(true)
            refresh(force = true)
            return
        }
        finishSession(reason)
    }

    // ---- preroll transcript ----

    /** Live hypothesis: one growing user line until the phrase closes it. */
    private fun onPrerollLive(text: String?) {
        // A null hypothesis only refreshes. The first non-null one of a phrase creates the user
        // entry and tells the machine about a user line.
        if (isEnded) return
        if (text != null) {
            val t = now()
            val entry = liveEntry ?: Entry(
                "preroll:${++prerollCounter}",
                fromSelf = true,
                text = text,
                partial = true,
                seenAt = t,
            ).also {
                liveEntry = it
                entries += it
                machine.onUserLine(t)
            }
            entry.text = text
            entry.partial = true
            // Each hypothesis counts as human voice for the machine's timing.
            machine.onHumanVoice(t)
            listener?.let { runCatching { it.onTranscript(ROLE_USER, text, false) } }
        }
        refresh(force = true)
    }

    /** A finished utterance: close the line optimistically and push it down the outbox. */
    private fun onPrerollPhrase(text: String) {
        // Reuses the live entry when one exists, otherwise adds a closed one. It then clears
        // liveEntry, so the next hypothesis opens a new line.
        val t = now()
        (liveEntry ?: Entry(
            "preroll:${++prerollCounter}",
            fromSelf = true,
            text = text,
            partial = false,
            seenAt = t,
        ).also {
            entries += it
            machine.onUserLine(t)
        }).apply {
            this.text = text
            partial = false
        }
        liveEntry = null
        // Drops oldest first. With 41 entries, index 0 is removed once, leaving MAX_ENTRIES (40).
        while (entries.size > MAX_ENTRIES) entries.removeAt(0)
        // The id goes into ownMessageIds before queuing, so the transcript echo never duplicates
        // this line.
        val clientMessageId = SozvAgentVoiceProtocol.newClientMessageId()
        ownMessageIds += clientMessageId
        outbox.add(clientMessageId, text)
        log.mark("preroll_phrase", "chars=${text.length} queued=${outbox.pending.size}")
        listener?.let { runCatching { it.onTranscript(ROLE_USER, text, true) } }
        flushPreroll()
        if (!isEnded) refresh(force = true)
    }

    /**
     * Sends at most one phrase. The next one is sent only from onPrerollAck(), which keeps phrases
     * in order, one in flight at a time.
     */
    private fun flushPreroll() {
        if (demo) return // demo sessions send nothing
        val current = args ?: return
        val sig = signaling ?: return
        val item = outbox.next() ?: return
        val payload = SozvAgentVoiceProtocol.chatSendPayload(current, item.text, item.clientMessageId, true)
        // Either the ack or the SEND_ACK_TIMEOUT_MS (8 s) timeout settles the send, whichever
        // comes first. A timeout is treated like an ack with no payload.
        val settled = AtomicBoolean(false)
        val timeout = Runnable {
            if (settled.compareAndSet(false, true)) onPrerollAck(item, null)
        }
        main.postDelayed(timeout, SEND_ACK_TIMEOUT_MS)
        sig.sendChatText(payload) { ack ->
            main.post {
                if (!settled.compareAndSet(false, true)) return@post
                main.removeCallbacks(timeout)
                onPrerollAck(item, ack)
            }
        }
    }

    private fun onPrerollAck(item: SozvAgentVoicePrerollOutbox.Item, ack: JSONObject?) {
        val accepted = SozvAgentVoiceProtocol.chatSendAccepted(ack)
        // The outbox decides from the item's attempts whether a rejection is retried.
        val retry = outbox.settle(item, accepted)
        if (accepted) {
            log.markOnce("preroll_sent", "chars=${item.text.length}")
            log.mark("preroll_phrase_sent", "attempt=${item.attempts}")
        } else if (retry) {
            log.mark("preroll_retry", "attempt=${item.attempts} error=${ack?.optString("error") ?: ""}")
            // A retry re-flushes after PREROLL_RETRY_MS (700 ms) and returns, so no later phrase
            // overtakes this one.
            main.postDelayed({ flushPreroll() }, PREROLL_RETRY_MS)
            return
        } else {
            log.mark("preroll_fallback", "attempts=${item.attempts}")
            // When retries are used up, the phrase is sent through the chat API under the same
            // client id.
            args?.let { current ->
                SozvChatKit.sendMessage(
                    appContext,
                    chatArgs(current),
                    item.text,
                    item.clientMessageId,
                    // Best effort: the outcome is not followed up.
                    object : SozvChatSendListener {
                        override fun onSent(result: SozvChatSendResult) {}
                        override fun onFailed(error: SozvChatSendError) {}
                    },
                )
            }
        }
        // Runs after success or fallback and moves on to the next queued phrase.
        flushPreroll() // send the next queued phrase
    }

    private fun releaseCapture(reason: String) {
        // Runs once. It also clears the signaling flag so that a later configure-time capture is
        // not deferred.
        if (captureReleased) return
        captureReleased = true
        signaling?.deferCapture = false
        val id = callId
        if (!demo && id != null) SozvCallRuntime.releaseCapture(id, reason)
    }

    private fun stopPreroll(reason: String) {
        // Capture is released only if a call is alive to take it over.
        val pre = preroll ?: return
        pre.end()
        preroll = null
        if (callAlive) releaseCapture(reason)
    }

    // ---- collapse / chrome ----

    internal fun onScreenShown(activity: Activity) {
        screen = WeakReference(activity)
        log.markOnce("screen")
        setCollapsed(false)
    }

    internal fun onScreenClosed(activity: Activity) {
        // A late close from an older activity must not clear a newer one, nor collapse it.
        if (screen?.get() !== activity) return
        screen = null
        if (!isEnded) setCollapsed(true)
    }

    /** Marks the session collapsed without notifying anyone. */
    internal fun markCollapsed() { collapsedNow = true }

    private fun setCollapsed(value: Boolean) {
        // Listener and strip are notified only on an actual change.
        if (collapsedNow == value) return
        collapsedNow = value
        listener?.let { runCatching { it.onCollapsedChanged(value) } }
        SozvAgentVoice.notifyStrip()
    }

    internal fun openChat(from: Activity?) {
        // A listener that returns true handles opening the chat. A throwing listener counts as
        // false, and the agent dialog opens instead when args exist. The session collapses in both
        // cases.
        val handled = listener?.let { runCatching { it.onOpenChat() }.getOrDefault(false) } ?: false
        val current = args
        if (!handled && current != null && !demo) {
            val host = from ?: SozvForeground.activity() ?: appContext
            SozvTenantCall.openAgentDialog(host, current)
        }
        collapse()
    }

    internal fun openCar() {
        listener?.let { runCatching { it.onOpenCar() } }
        collapse()
    }

    internal fun retry() {
        // Orphans old callbacks, drops subscriptions, ends our call if it is current, and builds a
        // new machine that carries mute and whether any line exists. It then restarts from args,
        // or resolves again when no args ever arrived.
        if (isEnded) return
        log.mark("retry")
        val current = args
        generation += 1 // orphan the old session's callbacks
        unsubscribe()
        callId?.let { id -> if (!demo && SozvTenantCall.currentCallId == id) SozvTenantCall.end() }
        machine = newMachine(now())
        machine.onMuted(wantMuted)
        if (entries.isNotEmpty()) machine.onUserLine(now())
        outbox.resetCall()
        if (!wantMuted && !captureReleased) preroll?.setPaused(false)
        if (current != null) start(current) else resolver?.let { resolveWith(it) }
        refresh(force = true)
    }

    internal fun onSnippetAction(event: SozvAgentSnippetEvent, action: SozvSnippetAction) {
        listener?.let { runCatching { it.onSnippetAction(action) } }
        // A quick reply is sent as a message in the room.
        val sendText = action.payload?.optString("send_text")?.trim().orEmpty()
        if (sendText.isNotEmpty()) {
            send(sendText)
            return
        }
        val roomToken = roomToken
        // The same event is emitted to the chat kit first. "open" and "route_app" end there.
        val browserPayload = JSONObject()
            .put("agentId", event.agentId.ifEmpty { agent.id })
            .put("actionId", action.id)
            .put("payload", action.payload ?: JSONObject.NULL)
            .put("messageId", event.messageId ?: JSONObject.NULL)
            .put("chatId", roomToken ?: JSONObject.NULL)
        SozvChatKit.emitAgentEvent("agent_action", browserPayload)
        if (action.id == "open" || action.id == "route_app") return
        // Other actions go to the agent over signaling; route actions collapse the UI shortly after.
        signaling?.sendAgentAction(
            JSONObject(browserPayload.toString())
                .put("snippetId", action.snippetId)
                .put("roomToken", roomToken ?: JSONObject.NULL)
                .put("participantToken", args?.participantToken ?: JSONObject.NULL),
        )
        // Collapses ROUTE_COLLAPSE_MS (1100 ms) later for action ids containing "route" that reach
        // this point.
        if (action.id.contains("route")) main.postDelayed({ collapse() }, ROUTE_COLLAPSE_MS)
    }

    internal fun addObserver(observer: () -> Unit) { observers += observer }
    internal fun removeObserver(observer: () -> Unit) { observers -= observer }

    // ---- lifecycle plumbing (manager-driven) ----

    /** The call screen took over: the session ends, but the live call is not ended. */
    internal fun takeOverByCallScreen() {
        // Stops the preroll, sends queued phrases without waiting for acks, then orphans callbacks
        // and finishes the session without ending the call.
        if (isEnded) return
        log.mark("call_screen")
        stopPreroll("call_screen")
        // Phrases still queued go out over signaling before the handover.
        val sig = signaling
        val current = args
        if (sig != null && current != null) {
            for (item in outbox.drain()) {
                sig.sendChatText(
                    SozvAgentVoiceProtocol.chatSendPayload(current, item.text, item.clientMessageId, true),
                ) { }
            }
        }
        generation += 1 // the call belongs to the call screen now: orphan our callbacks
        finishSession(SozvAgentVoice.REASON_CALL_SCREEN, endCall = false)
    }

    /** A brand-new session supersedes this one. */
    internal fun supersede() {
        // Ends our call only if it is the current one, then finishes with the superseded reason.
        if (isEnded) return
        generation += 1
        callId?.let { id -> if (!demo && SozvTenantCall.currentCallId == id) SozvTenantCall.end() }
        finishSession(SozvAgentVoice.REASON_SUPERSEDED)
    }

    private fun switchToCallScreen() {
        val id = callId ?: return
        // Host for the call screen: our own screen, else the foreground activity, else the app.
        val host = screen?.get() ?: SozvForeground.activity() ?: appContext
        takeOverByCallScreen()
        NativeOngoingCallSource.restoreCallScreen(host, id)
    }

    // ---- internals ----

    internal val locale: String? get() = args?.locale ?: options.locale
    /**
     * Options override args, and dark is the default.
     */
    internal val isDarkTheme: Boolean get() = options.isDarkTheme ?: args?.isDarkTheme ?: true
    internal val accent: Int get() = agent.accentColor ?: args?.accentColor ?: SozvSnippetView.DEFAULT_ACCENT
    /**
     * Agent name, then contact name, then a localized role label. Blank values are skipped.
     */
    internal val displayName: String
        get() = agent.name?.trim()?.takeIf { it.isNotEmpty() }
            ?: args?.contactName?.trim()?.takeIf { it.isNotEmpty() }
            ?: SozvAgentVoiceStrings.t(locale, "role")
    internal val roleLabel: String
        get() = agent.subtitle?.trim()?.takeIf { it.isNotEmpty() }
            ?: SozvAgentVoiceStrings.t(locale, "role")

    /**
     * Options replace the agent's suggestion titles entirely. Blanks are dropped and at most
     * MAX_HINTS (4) are kept.
     */
    internal val hints: List<String>
        get() = (options.hints ?: agent.suggestions.map { it.title })
            .filter { it.isNotBlank() }
            .take(MAX_HINTS)

    internal fun screenState(at: Long = now()): SozvAgentVoiceScreen {
        // Builds the whole screen snapshot at time at. refresh() compares it with the previous one
        // to decide whether observers hear about it.
        val phase = if (isEnded) SozvAgentVoiceMachine.Phase.ENDED else machine.phase(at)
        val lastUserEntry = entries.lastOrNull { it.fromSelf }
        // Only an agent line at or after the last user line counts as the answer to it.
        val lastAgentEntry = entries.lastOrNull { !it.fromSelf && (lastUserEntry == null || it.seenAt >= lastUserEntry.seenAt) }
        // Feed shape by expectation layer (see SozvAgentVoiceFeed.answer).
        val answer = SozvAgentVoiceFeed.answer(
            lastAgentEntry?.text,
            lastAgentEntry?.partial == true,
            phase == SozvAgentVoiceMachine.Phase.SPEAK,
            machine.serverVoice != null,
            machine.speakingText(),
            machine.speakingFull(),
            bridgeAnswer?.takeIf { bridgeAnswerAt >= (lastUserEntry?.seenAt ?: 0L) },
            if (phase == SozvAgentVoiceMachine.Phase.SPEAK) {
                ((at - speakStartedAt) / WORD_MS).toInt() + 1
            } else 0,
        )
        // Picks the first listed snippet first seen at or after the user's last line. It is shown
        // only in SPEAK, LISTEN or MUTE.
        val snippet = snippets
            .firstOrNull { seen -> snippetSeen[seen.messageKey]?.let { it >= (lastUserEntry?.seenAt ?: 0L) } == true }
            ?.takeIf { phase == SozvAgentVoiceMachine.Phase.SPEAK || phase == SozvAgentVoiceMachine.Phase.LISTEN || phase == SozvAgentVoiceMachine.Phase.MUTE }
        val userTurnPhase = phase == SozvAgentVoiceMachine.Phase.IDLE || phase == SozvAgentVoiceMachine.Phase.HEAR || phase == SozvAgentVoiceMachine.Phase.LISTEN
        return SozvAgentVoiceScreen(
            phase,
            machine.ready,
            machine.connectingHint(at) && !prerollUnavailable,
            machine.muted,
            machine.failure,
            lastUserEntry?.text,
            lastUserEntry?.partial == true && phase == SozvAgentVoiceMachine.Phase.HEAR,
            answer?.first,
            answer?.second ?: 0,
            machine.filler(at)?.takeIf {
                // No filler once an answer line follows the user's last line.
                lastAgentEntry == null || lastAgentEntry.seenAt < (lastUserEntry?.seenAt ?: 0L)
            },
            snippet,
            machine.exchanged || lastUserEntry != null,
            SozvAgentVoice.isCarConnected(appContext),
            prerollUnavailable && !machine.ready && machine.failure == null && userTurnPhase,
        )
    }

    internal fun stripInfo(): SozvAgentVoiceStripInfo {
        val t = now()
        val phase = if (isEnded) SozvAgentVoiceMachine.Phase.ENDED else machine.phase(t)
        // Prefers the last agent line and falls back to the last line of any kind, shortened to
        // its first sentence.
        val line = entries.lastOrNull { !it.fromSelf }?.text ?: entries.lastOrNull()?.text
        return SozvAgentVoiceStripInfo(
            displayName,
            SozvAgentVoiceScreen.word(
                locale,
                phase,
                prerollUnavailable && !machine.ready && machine.failure == null,
            ),
            phase == SozvAgentVoiceMachine.Phase.MUTE || phase == SozvAgentVoiceMachine.Phase.OFF,
            line?.let { firstSentence(it) },
            accent,
            phase,
            agent.avatarUrl,
            machine.muted,
            locale,
        )
    }

    /**
     * Without signaling, sends through the chat API at once. With signaling, it waits up to
     * SEND_ACK_TIMEOUT_MS for an ack. An accepted ack cancels the fallback, while a rejection runs
     * it immediately. The settled flag lets the fallback run at most once.
     */
    internal fun deliver(current: SozvTenantCallArgs, text: String, clientMessageId: String) {
        if (demo) return
        val payload = SozvAgentVoiceProtocol.chatSendPayload(current, text, clientMessageId)
        val settled = AtomicBoolean(false)
        val fallback = Runnable {
            if (!settled.compareAndSet(false, true)) return@Runnable
            log.mark("send_fallback")
            SozvChatKit.sendMessage(
                appContext,
                chatArgs(current),
                text,
                clientMessageId,
                // Best effort: the outcome is not followed up.
                object : SozvChatSendListener {
                    override fun onSent(result: SozvChatSendResult) {}
                    override fun onFailed(error: SozvChatSendError) {}
                },
            )
        }
        val sig = signaling
        if (sig == null) {
            fallback.run()
        } else {
            main.postDelayed(fallback, SEND_ACK_TIMEOUT_MS)
            sig.sendChatText(payload) { ack ->
                main.post {
                    if (SozvAgentVoiceProtocol.chatSendAccepted(ack)) {
                        // Accepted: the fallback is no longer needed.
                        if (settled.compareAndSet(false, true)) main.removeCallbacks(fallback)
                    } else {
                        main.removeCallbacks(fallback)
                        fallback.run()
                    }
                }
            }
        }
    }

    /**
     * The third room argument is the negation of isCaller. prepareArgs() sets isCaller to false,
     * so it is true for the session's own args.
     */
    private fun chatArgs(current: SozvTenantCallArgs): SozvChatArgs =
        SozvChatArgs.builder(current.roomToken, current.apiBaseUrl, current.apiBaseUrl)
            .room(current.roomToken, current.participantToken, current.isCaller.not())
            .build()

    private fun onTranscript(lines: List<SozvCallTranscriptLine>) {
        // Skips echoes of our own lines, adds unseen ids stamped with local time, and updates
        // changed ones. It then caps the list and ticks the machine.
        if (isEnded) return
        val t = now()
        for (line in lines) {
            // Our own preroll phrases and typed lines are already in the list.
            val ownMessageId = if (line.fromSelf) line.clientMessageId else null
            // Preroll phrases were added locally when spoken, typed lines when sent. Their echo is
            // matched by client message id, so they never appear twice.
            if (ownMessageId != null && ownMessageId in ownMessageIds) continue
            val existing = entries.firstOrNull { it.id == line.id }
            if (existing == null) {
                entries += Entry(line.id, line.fromSelf, line.text, line.partial, t)
                // Only new lines count as a user or agent line for the machine. Updates to
                // existing ones do not.
                if (line.fromSelf) machine.onUserLine(t) else machine.onAgentLine(t)
                emitTranscript(line)
            } else if (existing.text != line.text || existing.partial != line.partial) {
                existing.text = line.text
                existing.partial = line.partial
                emitTranscript(line)
            }
        }
        while (entries.size > MAX_ENTRIES) entries.removeAt(0)
        handleEffects(machine.tick(t))
        refresh(force = true)
    }

    private fun emitTranscript(line: SozvCallTranscriptLine) {
        listener?.let { runCatching { it.onTranscript(if (line.fromSelf) ROLE_USER else ROLE_AGENT, line.text, !line.partial) } }
    }

    private fun onCallState(state: SozvTenantCallState) {
        // States for any call other than the subscribed one are ignored.
        if (isEnded || state.callId != subscribedCallId) return
        val calling = state.phase == SozvTenantCallPhase.CALLING || state.phase == SozvTenantCallPhase.CONNECTED
        if (state.phase == SozvTenantCallPhase.CONNECTED && !machine.connected) {
            log.markOnce("connected")
            machine.onMediaConnected(now())
        }
        // Mute is taken from the call only while it is calling or connected, and it becomes the
        // new intent.
        if (calling && state.isMuted != machine.muted) {
            wantMuted = state.isMuted
            machine.onMuted(state.isMuted)
        }
        // Snippets: first sight per messageKey, in arrival order.
        val fresh = state.snippets.filter { snippetSeen[it.messageKey] == null }
        // The list is also replaced when it changed without fresh keys. Listeners hear only about
        // first-seen snippets.
        if (fresh.isNotEmpty() || state.snippets != snippets) {
            val t = now()
            fresh.forEach { snippetSeen[it.messageKey] = t }
            snippets = state.snippets
            for (item in fresh) listener?.let { runCatching { it.onSnippet(item) } }
        }
        refresh(force = true)
    }

    private fun subscribe(roomToken: String, sessionCallId: String) {
        // Does nothing if already subscribed to this call. Otherwise it drops any older
        // subscription first.
        if (subscribedCallId == sessionCallId) return
        unsubscribe()
        subscribedCallId = sessionCallId
        subscribedRoom = roomToken
        NativeCallTalkLevels.addListener(levelListener)
        SozvCallTranscriptStore.addListener(sessionCallId, transcriptListener)
        // Demo sessions get levels and transcript but no call-state listener.
        if (!demo) SozvTenantCallObserver.addListener(roomToken, callStateListener)
    }

    private fun unsubscribe() {
        val id = subscribedCallId ?: return
        NativeCallTalkLevels.removeListener(levelListener)
        SozvCallTranscriptStore.removeListener(id, transcriptListener)
        SozvTenantCallObserver.removeListener(callStateListener)
        subscribedCallId = null
        subscribedRoom = null
    }

    /**
     * Ignores levels for other calls or after the session ended, then feeds the machine and
     * refreshes without forcing.
     */
    private val levelListener: (NativeCallTalkLevel) -> Unit = { level ->
        if (level.callId == subscribedCallId && !isEnded) {
            // While the preroll listens it holds the mic, so its level counts too.
            val me = if (preroll?.state == SozvAgentVoicePreroll.State.LISTENING) {
                max(level.me, prerollLevel)
            } else {
                level.me
            }
            levelMe = me
            levelThem = level.them
            machine.onLevels(me, level.them, now())
            handleEffects(machine.tick(now()))
            refresh()
        }
    }

    private val transcriptListener: (List<SozvCallTranscriptLine>) -> Unit = ::onTranscript

    private val callStateListener = SozvTenantCallStateListener { state -> onCallState(state) }

    private fun startTicker() {
        // Removing before posting keeps a single ticker chain running.
        main.removeCallbacks(ticker)
        main.postDelayed(ticker, TICK_MS)
    }

    private fun tick() {
        handleEffects(machine.tick(now()))
        refresh()
    }

    private fun handleEffects(effects: List<SozvAgentVoiceMachine.Effect>) {
        for (effect in effects) when (effect) {
            SozvAgentVoiceMachine.Effect.READY -> {
                log.mark("ready", "by=${machine.readyBy}")
                preroll?.agentReady()
                refresh(force = true)
            }
            SozvAgentVoiceMachine.Effect.FIRST_AGENT_AUDIO -> {
                log.markOnce("first_agent_audio")
            }
            // Idle collapse and idle end are ignored in demo sessions.
            SozvAgentVoiceMachine.Effect.COLLAPSE_IDLE -> if (!collapsedNow && !demo) {
                log.mark("idle_collapse")
                collapse()
            }
            SozvAgentVoiceMachine.Effect.END_IDLE -> if (!demo) {
                log.mark("idle_end")
                endWith(SozvAgentVoice.REASON_IDLE)
            }
        }
    }

    internal fun refresh(force: Boolean = false) {
        // After the end, only forced refreshes pass, as finishSession() and forced callers need.
        if (isEnded && !force) return
        val t = now()
        val phase = if (isEnded) SozvAgentVoiceMachine.Phase.ENDED else machine.phase(t)
        // Marks the moment the phase enters SPEAK, which the word reveal counts from.
        if (phase == SozvAgentVoiceMachine.Phase.SPEAK && lastPhase != SozvAgentVoiceMachine.Phase.SPEAK) speakStartedAt = t
        val phaseChanged = phase != lastPhase
        lastPhase = phase

        val publicState = state
        if (publicState != lastPublic) {
            lastPublic = publicState
            listener?.let { runCatching { it.onState(publicState) } }
        }
        val screenState = screenState(t)
        // Observers run on a forced refresh even when the snapshot is unchanged. The strip is told
        // on a phase change or a force.
        if (force || screenState != lastScreen) {
            lastScreen = screenState
            observers.forEach { runCatching { it() } }
        }
        if (phaseChanged || force) SozvAgentVoice.notifyStrip()
    }

    private fun endWith(reason: String) {
        if (isEnded) return
        // Our call is the current one: end it too; its end callback may already finish the session.
        callId?.let { id ->
            if (!demo && SozvTenantCall.currentCallId == id) {
                SozvTenantCall.end()
            }
        }
        // Checked again because ending the call may already have finished the session through its
        // end callback.
        if (!isEnded) finishSession(reason)
    }

    private fun finishSession(reason: String, endCall: Boolean = true) {
        if (isEnded) return
        // Set first, so that reentrant calls during teardown return early.
        endedReason = reason
        log.mark("ended", reason)
        preroll?.end()
        preroll = null
        main.removeCallbacks(chatJoinFallback)
        if (!outbox.isEmpty) log.mark("preroll_dropped", "phrases=${outbox.pending.size}")
        // The flag is true when the call is handed to the call screen or another call is live.
        audio.end(!endCall || SozvCallRuntime.hasLiveCallOtherThan(callId))
        machine.onEnded()
        main.removeCallbacks(ticker)
        unsubscribe()
        callId?.let { SozvAgentVoice.unregister(it, this) }
        if (!endCall) Log.i(SozvAgentVoiceLog.TAG, "voice handed to call screen callId=${callId}")
        val activity = screen?.get()
        screen = null
        // Observers see the ended state before the activity closes and the listener hears ENDED,
        // then onEnded with the reason.
        observers.forEach { runCatching { it() } }
        if (activity != null && !activity.isFinishing) activity.finish()
        listener?.let {
            runCatching { it.onState(SozvAgentVoiceState.ENDED) }
            runCatching { it.onEnded(reason) }
        }
        SozvAgentVoice.onSessionEnded(this)
    }

    private fun prepareArgs(raw: SozvTenantCallArgs): SozvTenantCallArgs {
        // Fills the session's agent when the args have none. It forces the role and isCaller
        // values, and falls back to the agent name for the contact and to the options for locale.
        val agentArgs = if (raw.agent == null) raw.copy(agent = agent) else raw
        return agentArgs.copy(
            role = "caller",
            contactName = agentArgs.contactName?.takeIf { it.isNotBlank() } ?: agentArgs.agent?.name.orEmpty(),
            isCaller = false,
            locale = agentArgs.locale ?: options.locale,
        )
    }

    private fun newMachine(startedAt: Long): SozvAgentVoiceMachine =
        SozvAgentVoiceMachine(startedAt, options.idleCollapseSec * 1_000L, options.idleEndSec * 1_000L)

    private fun onMain(block: () -> Unit) {
        // Runs inline on the main thread and is posted otherwise, so callers on main see the
        // effect before the call returns.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post { block() }
    }

    /**
     * Monotonic time, unaffected by wall-clock changes. Every timestamp in the session uses it.
     */
    internal fun now(): Long = SystemClock.elapsedRealtime()

    // ---- demo hooks ----

    /** Demo: apply a machine change at the current time, then refresh. */
    internal fun demoApply(block: (SozvAgentVoiceMachine, Long) -> Unit) {
        block(machine, now())
        refresh(force = true)
    }

    /** Demo: set the talk levels. */
    internal fun demoLevels(me: Double, them: Double) {
        // Only stores the levels. It neither feeds the machine nor refreshes.
        levelMe = me
        levelThem = them
    }

    /** Demo: a transcript line through the normal transcript path. */
    internal fun demoLine(id: String, fromSelf: Boolean, text: String, partial: Boolean) {
        onTranscript(listOf(SozvCallTranscriptLine(id, fromSelf, text, partial)))
    }

    /** Demo: a snippet, shown first as newly seen. */
    internal fun demoSnippet(event: SozvAgentSnippetEvent) {
        snippetSeen[event.messageKey] = now()
        // Moves the snippet to the front, so screenState() picks it first.
        snippets = listOf(event) + snippets.filter { it.messageKey != event.messageKey }
        refresh(force = true)
    }

    /** Demo: set when the agent started speaking. */
    internal fun demoSpeakFrom(startedAt: Long) { speakStartedAt = startedAt }

    /** Transcript line as the session knows it. */
    internal class Entry(
        val id: String,
        val fromSelf: Boolean,
        var text: String,
        var partial: Boolean,
        val seenAt: Long,
    )

    companion object {
        private const val TICK_MS = 200L
        private const val MAX_ENTRIES = 40
        private const val MAX_HINTS = 4
        private const val ROUTE_COLLAPSE_MS = 1100L
        private const val CHAT_JOIN_WAIT_MS = 1500L
        private const val SEND_ACK_TIMEOUT_MS = 8000L
        private const val PREROLL_RETRY_MS = 700L
        /**
         * Pace of the spoken-answer word reveal in screenState(), one word per 380 ms.
         */
        private const val WORD_MS = 380L

        const val ROLE_USER = "user"
        const val ROLE_AGENT = "agent"

        private var counter = 0

        internal fun firstSentence(text: String): String {
            val trimmed = text.trim()
            val cut = trimmed.indexOfFirst { it == '.' || it == '?' || it == '!' }
            // Cuts only at a mark after the first character and before the last one. "Done! Next
            // step." gives "Done!", while "Hello." and ".x" stay whole.
            return if (cut in 1 until trimmed.length - 1) trimmed.substring(0, cut + 1) else trimmed
        }
    }
}
