/*
 * Runs native WebRTC calls: the facade keeps one active and at most one held CallSession, changes
 * that pair only under a lock on the object, and hands each request to the matching session's own
 * thread. A session's begin() builds or adopts media, picks an audio route, connects signaling,
 * may send an early offer and starts a 200 ms ticker. Signaling and peer-connection callbacks feed
 * offers, answers, candidates, tracks and connection states back into the session on that thread.
 * Each state change is sent as a NativeCallScreenPatch posted to the main thread. stop() tears
 * everything down once, unregisters the session and resumes a held call if the active one ended.
 */
package one.sozv.chatkit.call

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.CandidatePairChangeEvent
import org.webrtc.DataChannel
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule
import one.sozv.chatkit.call.SozvWarmMediaHandle.Companion.setEncodingsActive
import one.sozv.chatkit.call.SozvWarmMediaHandle.Companion.toWebrtcServer

/**
 * The native call runtime: one active call and at most one held call, each a [CallSession] that
 * owns its signaling, its media factory and a peer connection per remote peer. Sessions change
 * their state only on their own thread; the screen hears of it through [NativeCallScreenStore] on
 * the main thread.
 */
object SozvCallRuntime {
    private const val TAG = "SozvAndroidNativeMedia"
    private const val STREAM_ID = "sozv-android-native-stream"
    /**
     * Longest wait in begin() for prewarmed media from takeWarmMedia; without it, begin() fetches
     * ICE servers and builds a fresh factory.
     */
    private const val WARM_WAIT_MS = 1_500L
    /**
     * Delay after which an offer still in HAVE_LOCAL_OFFER is sent to the peer once more.
     */
    private const val UNANSWERED_OFFER_MS = 8_000L
    /**
     * Ticker period; the screen is refreshed on every fifth tick, so about once a second (5 × 200
     * ms).
     */
    private const val TICK_MS = 200L

    /**
     * Lets session threads post screen-store and host updates onto the main thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The registry pair is written only inside synchronized(this); Volatile lets lookups such as
     * session() read it without taking the lock.
     */
    @Volatile private var active: CallSession? = null
    @Volatile private var held: CallSession? = null
    /**
     * Guarded by the object lock in ensureFactory, so PeerConnectionFactory.initialize runs once
     * per process.
     */
    @Volatile private var initialized = false
    /**
     * One EGL context shared by every renderer and by the camera's texture helper, created on
     * first use.
     */
    private val egl: EglBase by lazy { EglBase.create() }

    /** A media factory with its audio device module; whoever asked for it disposes it. */
    class NativeMediaFactory internal constructor(
        val factory: PeerConnectionFactory,
        internal val adm: JavaAudioDeviceModule,
    )

    // ---- facade ----

    /**
     * Starts [config]'s call with the signaling [signaling] builds. Returns at once: ICE servers,
     * media and the connection are set up on the session's own thread.
     */
    fun start(context: Context, config: SozvCallStartConfig, signaling: () -> SozvCallSignaling) {
        /**
         * The signaling object and the session are built before the lock, so the registry swap
         * inside it stays short.
         */
        val session = CallSession(context.applicationContext, config, signaling())
        val kept: CallSession?
        val ended: List<CallSession>
        /**
         * Worked case: with A active, B started with holdCurrent keeps A (held becomes A, active
         * B). Without holdCurrent, A is ended. Starting A again under A's id ends the old A
         * session and replaces it.
         */
        synchronized(this) {
            val current = active
            // The active call is kept on hold only when asked to, and a call started again under
            // its own id replaces its session.
            kept = current?.takeIf { config.holdCurrent && it.callId != config.callId }
            // Only one call can be held, so keeping the current call ends any earlier held call. A
            // held call whose id equals the new call's id is ended as well.
            ended = listOfNotNull(
                current?.takeIf { it !== kept },
                held?.takeIf { kept != null || it.callId == config.callId },
            )
            // If nothing is kept, a held call survives unless it has the new call's id.
            held = kept ?: held?.takeIf { it.callId != config.callId }
            active = session
        }
        /**
         * The host hears the new active id and the held id right away, before either session has
         * done any media work.
         */
        SozvCallKit.host.onRuntimeCallsChanged(session.callId, held?.callId, "start")
        Log.i(TAG, "start callId=${config.callId} outgoing=${config.outgoing} video=${config.isVideo} held=${kept?.callId}")
        /**
         * Each superseded session stops on its own thread. When it was replaced under the same id,
         * stop() finds the new session in the registry and leaves that id's shared stores in
         * place.
         */
        ended.forEach { it.onMediaThread { it.stop("superseded") } }
        /**
         * The kept call mutes its local and remote audio and signals hold on its own thread.
         */
        kept?.let { it.onMediaThread { it.setHeld(true) } }
        onMainThread {
            // A ringing or dialing screen of this call carries on; otherwise the call gets one.
            if (NativeCallScreenStore.current()?.callId == config.callId) {
                // The same id means a ringing or dialing screen is already up, so it only switches
                // to the in-call form instead of being replaced.
                NativeCallScreenStore.update(NativeCallScreenPatch(config.callId, isIncoming = false))
            } else {
                NativeCallScreenStore.show(session.snapshot())
            }
        }
        /**
         * Posted after the screen update above, so the held-call row lands on the screen just
         * shown.
         */
        showHeldRow()
        /**
         * All network and media setup happens on the session thread, which is why start() returns
         * at once.
         */
        session.onMediaThread { session.begin() }
    }

    /**
     * Searches the active call, then the held call; a null id never matches.
     */
    private fun session(callId: String?): CallSession? = listOfNotNull(active, held).firstOrNull { it.callId == callId }

    fun hasActiveCall(callId: String): Boolean = session(callId) != null

    fun activeCallId(): String? = active?.callId

    fun heldCallId(): String? = held?.callId

    /**
     * With a null id, this is true whenever any call is live.
     */
    fun hasLiveCallOtherThan(callId: String?): Boolean = listOfNotNull(active, held).any { it.callId != callId }

    val activeCall: JSONObject?
        get() = active?.let { session ->
            JSONObject().put("callId", session.callId)
        }

    fun activeCallSnapshot(): NativeCallScreenSnapshot? = active?.snapshot()

    /**
     * Elapsed-realtime timestamp of the first connected peer; null until then.
     */
    fun connectedSinceElapsedMs(callId: String): Long? = session(callId)?.connectedSinceMs

    /** [callId]'s desk transfer, when a tenant room signals the call. */
    internal fun deskTransfer(callId: String): SozvDeskTransferSession? =
        (session(callId)?.signaling as? SozvTenantRoomSignaling)?.deskTransfer

    /** Ends [callId]'s session; null when there is none. */
    fun endCall(callId: String, reason: String): String? {
        // Returns the id before teardown has run; stop() happens later on the session thread.
        val session = session(callId) ?: return null
        session.onMediaThread { session.stop(reason) }
        return callId
    }

    fun setMuted(callId: String, muted: Boolean) {
        session(callId)?.let { it.onMediaThread { it.setMuted(muted) } }
    }

    /** Ends the deferred capture of [callId]: the microphone records and sends from now on. */
    fun releaseCapture(callId: String, reason: String) {
        session(callId)?.let { it.onMediaThread { it.releaseCapture(reason) } }
    }

    fun onMicPermissionChanged(context: Context, reason: String) {
        Log.i(TAG, "mic permission changed reason=$reason")
        // A permission that is present now is recorded first; then each live session re-checks it
        // on its own thread.
        if (SozvMicAccess.hasPermission(context)) SozvMicAccess.noteGranted(context)
        listOfNotNull(active, held).forEach { it.onMediaThread { it.micPermissionChanged() } }
    }

    fun handleControlAction(context: Context, callId: String, action: String) {
        val session = session(callId)
        if (session == null) {
            Log.w(TAG, "control action without a session callId=$callId action=$action")
            return
        }
        // Route ids are parsed first, so an action naming an audio route never reaches the named
        // actions below.
        val route = SozvAudioRoutePolicy.routeIdOf(action)
        when {
            route != null -> session.onMediaThread { session.selectRoute(route) }
            // The current mute flag is read on the caller's thread when the action arrives; the
            // toggled value is applied on the session thread.
            action == "toggle-mute" -> session.onMediaThread { session.setMuted(!session.muted) }
            // End and reject take the same path and both report "local-hangup".
            action == "end" || action == "reject" -> endCall(callId, "local-hangup")
            // Accept is handled by the screen store, not by the session.
            action == "accept" -> onMainThread { NativeCallScreenStore.applyAction(callId, action) }
            action == "toggle-video" -> session.onMediaThread { session.toggleVideo() }
            action == "switch-camera" -> session.onMediaThread { session.switchCamera() }
            action == "toggle-speaker" -> session.onMediaThread { session.toggleSpeaker() }
            action == "hold-swap" -> swap()
            action == "hold-merge" -> NativeCallMerge.merge(context, NativeCallScreenStore.current(), NativeCallScreenStore.heldSnapshot())
            else -> Log.i(TAG, "control action not handled callId=$callId action=$action")
        }
    }

    /** The held call becomes the active one and the active one is held. */
    private fun swap() {
        // The swap happens under the lock and returns without change unless both an active and a
        // held call exist.
        val (now, before) = synchronized(this) {
            val current = active ?: return
            val waiting = held ?: return
            active = waiting
            held = current
            waiting to current
        }
        Log.i(TAG, "hold swap active=${now.callId} held=${before.callId}")
        SozvCallKit.host.onRuntimeCallsChanged(now.callId, before.callId, "swap")
        // The call going on hold runs setHeld(true) first. Only after that does it post the resume
        // to the other session's thread, so the resume cannot start before the hold has been
        // applied.
        before.onMediaThread {
            before.setHeld(true)
            now.onMediaThread { now.setHeld(false) }
        }
        // A stored snapshot of the held call is preferred because it keeps the screen state built
        // while that call was active.
        onMainThread { NativeCallScreenStore.show(NativeCallScreenStore.heldSnapshot()?.takeIf { it.callId == now.callId } ?: now.snapshot()) }
        showHeldRow()
    }

    /** Puts the held call, or none, on the active call's screen, as its held-call row. */
    private fun showHeldRow() = onMainThread {
        val now = active ?: return@onMainThread
        val waiting = held?.let { h -> NativeCallScreenStore.heldSnapshot()?.takeIf { it.callId == h.callId } ?: h.snapshot() }
        NativeCallScreenStore.updateCallExtras(now.callId) { s ->
            s.copy(heldCall = waiting?.let { NativeHeldCallState(it.callId, it.callerName, it.callerAvatarUrl, it.isPublicRoom) })
        }
    }

    /** Takes [session] out of the registry; a held call whose active call ended is returned to resume. */
    private fun unregister(session: CallSession): CallSession? = synchronized(this) {
        // If the active session ended, the held one is promoted to active and returned so that the
        // caller resumes it. If the held one ended, the slot is simply cleared.
        when {
            active === session -> held.also {
                active = it
                held = null
            }
            held === session -> {
                held = null
                null
            }
            else -> null
        }
    }.also {
        // The ids are read after the lock is released and reported to the host on the main thread
        // as "ended".
        val (now, waiting) = active?.callId to held?.callId
        onMainThread { SozvCallKit.host.onRuntimeCallsChanged(now, waiting, "ended") }
    }

    fun attachRenderers(callId: String, remote: VideoSink, local: VideoSink?) {
        session(callId)?.let { it.onMediaThread { it.attachSinks(remote, local) } }
    }

    fun detachRenderers(callId: String, remote: VideoSink, local: VideoSink?) {
        session(callId)?.let { it.onMediaThread { it.detachSinks(remote, local) } }
    }

    fun attachParticipantRenderer(callId: String, peerId: String, renderer: SurfaceViewRenderer) {
        session(callId)?.let { it.onMediaThread { it.attachPeerSink(peerId, renderer) } }
    }

    fun detachParticipantRenderer(callId: String, peerId: String, renderer: SurfaceViewRenderer) {
        session(callId)?.let { it.onMediaThread { it.detachPeerSink(peerId, renderer) } }
    }

    fun configureRenderer(view: SurfaceViewRenderer, mirror: Boolean) {
        // The view must be initialized with the shared EGL context before it receives frames from
        // this runtime's tracks.
        view.init(sharedEglContext(), null)
        view.setMirror(mirror)
    }

    fun sharedEglContext(): EglBase.Context = egl.eglBaseContext

    /**
     * A new media factory whose microphone callbacks go to [record] and whose samples feed
     * [NativeMicLevel] unless [recordDisabled]. The WebRTC library is initialized on first use.
     */
    fun ensureFactory(context: Context, recordDisabled: () -> Boolean, record: NativeAudioRecordListener?): NativeMediaFactory {
        // The lock makes first-time initialization happen once even when two sessions start
        // together.
        synchronized(this) {
            if (!initialized) {
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(context.applicationContext).createInitializationOptions(),
                )
                initialized = true
            }
        }
        // Every factory gets its own audio device module. The forwarders pass its record callbacks
        // to the given listener, and the listener may be null.
        val adm = JavaAudioDeviceModule.builder(context.applicationContext)
            .setAudioRecordErrorCallback(AudioRecordErrorForwarder(record))
            .setAudioRecordStateCallback(AudioRecordStateForwarder(record))
            .setSamplesReadyCallback { samples -> if (!recordDisabled()) NativeMicLevel.onSamples(samples.data, samples.audioFormat) }
            .createAudioDeviceModule()
        // The module is kept next to the factory so that stop() can release it after disposing the
        // factory.
        return NativeMediaFactory(PeerConnectionFactory.builder().setAudioDeviceModule(adm).createPeerConnectionFactory(), adm)
    }

    /**
     * Every type other than OFFER is mapped to ANSWER.
     */
    internal fun SessionDescription.toSozv(): SozvSessionDescription = SozvSessionDescription(
        if (type == SessionDescription.Type.OFFER) SozvSessionDescription.Type.OFFER else SozvSessionDescription.Type.ANSWER,
        description,
    )

    /** An SDP observer that only logs failures; the runtime's observers override what they use. */
    open class SimpleSdpObserver : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription) {}

        override fun onSetSuccess() {}

        override fun onCreateFailure(error: String?) {
            Log.w(TAG, "sdp create failed: $error")
        }

        override fun onSetFailure(error: String?) {
            Log.w(TAG, "sdp set failed: $error")
        }
    }

    /** One remote peer's connection and its negotiation state. */
    class MeshPeerContext internal constructor(val peerId: String, val pc: PeerConnection) {
        /**
         * Set while a local offer is being made. It blocks makeOffer from starting another, and it
         * is how handleRemoteOffer detects glare.
         */
        @Volatile var makingOffer = false
        /**
         * Present only for a connection adopted from warm media; waitEarlyGathering reads it to
         * decide on the early offer.
         */
        @Volatile var earlyGather: SozvEarlyOfferGather? = null
        /**
         * Once true, ICE candidates are added directly instead of queued, renegotiation may start,
         * and a new peer-ready closes this connection.
         */
        @Volatile var didSetRemoteDescription = false
        /** 0 none, 1 being gathered, 2 sent, 3 answered. */
        @Volatile var earlyOffer = 0
        /**
         * Filled by ensureLocalMediaSenders at most once each, so adding a track again never
         * creates a second sender.
         */
        @Volatile internal var audioSender: RtpSender? = null
        @Volatile internal var videoSender: RtpSender? = null
        internal var remoteAudio: AudioTrack? = null
        internal var remoteVideo: VideoTrack? = null
        /**
         * True only while the connection state is CONNECTED; written by handleConnection.
         */
        internal var connected = false
        /**
         * The pending resend check, kept so it can be cancelled when an answer or offer arrives or
         * the peer closes.
         */
        internal var unanswered: Runnable? = null
    }

    /**
     * One call. Peers, media, sinks and flags are read and changed on its HandlerThread; other
     * threads reach it through onMediaThread or the Volatile fields.
     */
    class CallSession internal constructor(
        private val context: Context,
        val config: SozvCallStartConfig,
        val signaling: SozvCallSignaling,
    ) {
        val callId: String get() = config.callId
        /**
         * Optional capabilities of the signaling object, found by type check; each is null when
         * the signaling does not implement it.
         */
        val hooks: SozvCallRuntimeHooks? get() = signaling as? SozvCallRuntimeHooks
        val localPeerId: String get() = signaling.localPeerId
        internal val voiceMedia: SozvVoiceMediaSignaling? get() = signaling as? SozvVoiceMediaSignaling

        /**
         * Started at construction and quit by stop(), so every session owns exactly one thread for
         * its whole life.
         */
        private val thread = HandlerThread("SozvCall-$callId").also { it.start() }
        val signalingHandler = Handler(thread.looper)

        @Volatile var muted = false
            private set
        @Volatile var held = false
            private set
        /**
         * A video call starts on the speaker, an audio call does not; selectRoute overwrites this
         * flag.
         */
        @Volatile var speaker = config.isVideo
            private set
        /**
         * Together with held, these decide whether a peer's remote audio plays: it plays only when
         * the call is not held, not groupHeld, and the peer is not in groupSilenced.
         */
        var groupHeld = false
        var groupSilenced: Set<String> = emptySet()
        var joinedSignalingRoom = false
        @Volatile var usingFrontCamera = true
        @Volatile var audioTrack: AudioTrack? = null
            private set
        @Volatile internal var connectedSinceMs: Long? = null
            private set

        /**
         * Insertion-ordered, so iteration follows the order in which peers were created.
         */
        private val peerMap = LinkedHashMap<String, MeshPeerContext>()
        val peers: Map<String, MeshPeerContext> get() = peerMap
        /**
         * Peers that reported leaving. They stay connected and polled by the ticker until peerGone
         * decides they are gone.
         */
        val leftPeers = HashSet<String>()
        internal val peerGone = SozvPeerGoneWatch()
        val peerOfferRole = HashMap<String, String>()
        val participantMetadataByPeerId = HashMap<String, SozvCallParticipant>()
        val peersWithoutMic = HashSet<String>()

        private var media: NativeMediaFactory? = null
        private var iceServers: List<PeerConnection.IceServer> = emptyList()
        private var audioSource: AudioSource? = null
        @Volatile private var videoTrack: VideoTrack? = null
        private var videoSource: VideoSource? = null
        private var capturer: CameraVideoCapturer? = null
        private var textureHelper: SurfaceTextureHelper? = null
        private var localVideo = false
        private var targetPeerId: String? = null
        /**
         * Has its own lock because it is also used from handleRemoteIce, whose caller thread is
         * not fixed.
         */
        private val pendingIce = HashMap<String, MutableList<IceCandidate>>()
        private val remoteFrames = HashSet<String>()
        /**
         * Sinks are remembered here so they can be attached to remote or local tracks that arrive
         * later.
         */
        private val remoteSinks = LinkedHashSet<VideoSink>()
        private val localSinks = LinkedHashSet<VideoSink>()
        private val peerSinks = HashMap<String, MutableSet<VideoSink>>()
        /**
         * Stays true after the first connection; lossWatch uses it to tell a lost call from one
         * that never connected.
         */
        private var everConnected = false
        private var stopped = false
        /**
         * Counts ticker runs so the screen is refreshed on every fifth one.
         */
        private var ticks = 0
        /**
         * Audio level of the target peer, copied from the latest stats report.
         */
        private var themLevel = 0.0
        @Volatile private var recording = false
        @Volatile private var micIssue: SozvMicIssue? = null
        private var roomAdmissionPending = false

        /**
         * The loss watch's timers run on this session's handler, so stop() clears them with the
         * other callbacks, and its verdict ends the call as "media-lost".
         */
        private val lossWatch = SozvPeerLossWatch(
            schedule = { action, delayMs -> signalingHandler.postDelayed(action, delayMs) },
            cancel = { action -> signalingHandler.removeCallbacks(action) },
            onLost = { stop("media-lost") },
        )

        /**
         * The audio module calls these from its own thread; each one hops to the session thread
         * before touching session state.
         */
        private val recordListener = object : NativeAudioRecordListener {
            override fun onRecordStarted() = onMediaThread {
                recording = true
                micIssue = null
                sendLocalMediaState()
            }

            override fun onRecordStopped() = onMediaThread { recording = false }

            override fun onRecordError(kind: String, message: String?) = onMediaThread {
                Log.w(TAG, "record error callId=$callId kind=$kind message=$message")
                recording = false
                // A missing or blocked permission is reported before a generic record error, since
                // it tells the user what to do.
                micIssue = permissionIssue() ?: SozvMicIssue.RECORD_ERROR
                sendLocalMediaState()
            }
        }

        /**
         * Runs inline on the session thread, otherwise posts. After stop() has quit the looper,
         * posted blocks are dropped.
         */
        fun onMediaThread(block: () -> Unit) {
            if (Looper.myLooper() == thread.looper) block() else signalingHandler.post(block)
        }

        // ---- start and teardown ----

        internal fun begin() {
            // An early offer is tried only when the voice signaling asks for one.
            val early = voiceMedia?.takeIf { it.wantsEarlyOffer }
            // A failure or timeout while waiting for warm media counts as having none, and the
            // call falls back to building its own media.
            val warm = runCatching { voiceMedia?.takeWarmMedia(WARM_WAIT_MS) }.getOrNull()
            try {
                if (warm != null) {
                    adoptWarmMedia(warm, early)
                } else {
                    iceServers = signaling.fetchIceServers().mapNotNull { it.toWebrtcServer() }
                    // The recordDisabled predicate is read live on each sample batch, so later
                    // mute or hold changes take effect without rebuilding the factory.
                    val factory = ensureFactory(context, { !captureOn() || muted || held }, recordListener).also { media = it }.factory
                    audioSource = factory.createAudioSource(MediaConstraints())
                    audioTrack = factory.createAudioTrack("sozv_android_audio", audioSource!!)
                }
                // Comes after both branches because startVideo needs the media factory chosen
                // above.
                if (config.startWithLocalVideo == true) startVideo()
            } catch (error: Throwable) {
                // Without ICE servers or media there is no call to make.
                Log.w(TAG, "start failed callId=$callId", error)
                stop("start-failed")
                return
            }
            // Local audio is set to match the mute and hold flags before any peer can send it.
            applyLocalAudio()
            // If the policy offers no initial route, "receiver" is requested; selectRoute logs and
            // keeps the current routing if that id does not resolve.
            selectRoute(SozvAudioRoutePolicy.initial(routes(), config.isVideo)?.id ?: "receiver")
            signaling.moderation?.setListener(CallModerationListener(this))
            signaling.connect(CallSignalingListener(this))
            // Only the non-warm path creates the early-offer peer here, because adoptWarmMedia
            // already handled the warm one. makingOffer = true keeps makeOffer from producing a
            // second offer, and earlyOffer = 1 marks the offer as being gathered.
            if (early != null && warm == null) {
                val context = createPeer(SozvCallSignaling.REMOTE_PEER_ID)
                context.makingOffer = true
                context.earlyOffer = 1
                context.pc.createOffer(EarlyOfferLocalSdpObserver(this, context, early), mediaConstraints(config.isVideo))
            }
            // The ticker begins only after a successful start; the catch above returns before this
            // point.
            signalingHandler.post(ticker)
        }

        /** The prewarmed connection becomes the remote peer's, with its offer as the early offer. */
        private fun adoptWarmMedia(warm: SozvWarmMedia, early: SozvVoiceMediaSignaling?) {
            // The warm objects become this session's, so stop() disposes them like media it built
            // itself.
            media = warm.media
            audioSource = warm.audioSource
            audioTrack = warm.audioTrack
            iceServers = warm.iceServers
            val observer = MeshPeerObserver(SozvCallSignaling.REMOTE_PEER_ID)
            val context = MeshPeerContext(SozvCallSignaling.REMOTE_PEER_ID, warm.pc).also { observer.context = it }
            context.audioSender = warm.audioSender
            context.earlyGather = warm.gather
            peerMap[context.peerId] = context
            targetPeerId = context.peerId
            // Callbacks from the prewarmed connection are redirected into this session's observer
            // and record listener from now on.
            warm.observer.target = observer
            warm.record.target = recordListener
            // Uses the same gate as a freshly built factory, so the level meter behaves the same
            // on both paths.
            warm.levelGate.set { !captureOn() || muted || held }
            // The adopted connection is brought to the current deferred-capture state.
            applyCapture(context)
            voiceMedia?.mediaMark("warm_media", warm.decision.toString())
            // The warm offer is delivered only when early offering is wanted and the warm decision
            // allows it. Otherwise early offering is reset so the call negotiates normally.
            if (early != null && warm.decision.useOffer) deliverEarlyOffer(early, context) else early?.let { failEarlyOffer(it, context) }
        }

        fun stop(reason: String) {
            // Idempotent: loss, peer-gone, remote end and facade calls may all try to stop the
            // session, but only the first call does the teardown.
            if (stopped) return
            stopped = true
            Log.i(TAG, "stop callId=$callId reason=$reason")
            // Drops the ticker, resend checks, gather polls and any other work still queued on
            // this thread.
            signalingHandler.removeCallbacksAndMessages(null)
            lossWatch.release()
            // Unregistering before teardown means the registry no longer returns this session. If
            // this was the active call, the held call comes back to be resumed.
            val resumed = unregister(this)
            runCatching { signaling.moderation?.setListener(null) }
            runCatching { signaling.leave(reason) }
            // The keys are copied because closePeer removes entries from the map while it is being
            // walked.
            peerMap.keys.toList().forEach { closePeer(it, reason) }
            runCatching {
                capturer?.stopCapture()
                capturer?.dispose()
            }
            videoTrack?.dispose()
            videoSource?.dispose()
            textureHelper?.dispose()
            audioTrack?.dispose()
            audioSource?.dispose()
            // The factory is disposed before its audio module is released.
            media?.let {
                it.factory.dispose()
                it.adm.release()
            }
            // A call started again under this id keeps what is kept under it.
            val restarted = session(callId) != null
            if (!restarted) {
                NativeCallTalkLevels.clear(callId)
                NativeRoomModerationStore.clear(callId)
                NativeOngoingCall.ended(callId)
                SozvAudioRoutes.clear(callId)
            }
            resumed?.let { it.onMediaThread { it.setHeld(false) } }
            // The held screen is read before hide() runs, so the resumed call can reuse the state
            // stored for it.
            mainHandler.post {
                val heldScreen = NativeCallScreenStore.heldSnapshot()
                if (!restarted) {
                    NativeCallScreenStore.hide(callId)
                    SozvCallKit.host.onRuntimeEnded(callId, reason)
                }
                resumed?.let { NativeCallScreenStore.show(heldScreen?.takeIf { s -> s.callId == it.callId } ?: it.snapshot()) }
                showHeldRow()
                // Speakerphone and communication mode are reset only when no call is active
                // anymore.
                if (active == null) audio()?.let {
                    it.isSpeakerphoneOn = false
                    it.mode = AudioManager.MODE_NORMAL
                }
            }
            // quitSafely ends the thread after work already due; later posts to it are ignored.
            thread.quitSafely()
        }

        // ---- peers and negotiation ----

        private fun createPeer(peerId: String): MeshPeerContext {
            val configuration = PeerConnection.RTCConfiguration(iceServers).apply {
                // Unified plan with continual gathering, so candidates keep flowing as the network
                // changes.
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            }
            val observer = MeshPeerObserver(peerId)
            // Throws when media was never built, which makes callers such as begin's early-offer
            // path fail instead of holding a peer without a connection.
            val pc = checkNotNull(media?.factory?.createPeerConnection(configuration, observer)) { "no peer connection" }
            val context = MeshPeerContext(peerId, pc).also { observer.context = it }
            peerMap[peerId] = context
            // The first peer becomes the target that the main remote view shows.
            if (targetPeerId == null) targetPeerId = peerId
            // Senders go in before capture is applied, so applyCapture can reach the new audio
            // sender.
            ensureLocalMediaSenders(context)
            applyCapture(context)
            return context
        }

        fun ensureLocalMediaSenders(context: MeshPeerContext) {
            audioTrack?.takeIf { context.audioSender == null }?.let { context.audioSender = context.pc.addTrack(it, listOf(STREAM_ID)) }
            videoTrack?.takeIf { context.videoSender == null }?.let { context.videoSender = context.pc.addTrack(it, listOf(STREAM_ID)) }
        }

        fun mediaConstraints(receiveVideo: Boolean): MediaConstraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            // For example, an audio call that has started local video asks to receive video as
            // well, because makeOffer passes true once a video track exists.
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", receiveVideo.toString()))
        }

        private fun makeOffer(context: MeshPeerContext, reason: String) {
            // Skips a second offer while one is under way; whatever made the first one must clear
            // makingOffer before another can be made.
            if (context.makingOffer) return
            context.makingOffer = true
            context.pc.createOffer(OfferCreateObserver(context, this, reason), mediaConstraints(config.isVideo || videoTrack != null))
        }

        fun handlePeerReady(peerId: String, shouldOffer: Boolean) {
            leftPeers.remove(peerId)
            peerGone.back(peerId)
            // A peer that is ready again after a negotiation has joined anew: its old connection goes.
            peerMap[peerId]?.takeIf { it.didSetRemoteDescription && it.earlyOffer == 0 }?.let { closePeer(peerId, "peer-ready-again") }
            val context = peerMap[peerId] ?: createPeer(peerId)
            updateScreenFromState()
            // While an early offer is being gathered, sent or answered, no ordinary offer is made
            // for that peer.
            if (shouldOffer && context.earlyOffer == 0) makeOffer(context, "peer-ready")
        }

        internal fun handleRemoteOffer(peerId: String, description: SozvSessionDescription) {
            val context = peerMap[peerId] ?: createPeer(peerId)
            if (context.makingOffer || context.pc.signalingState() != PeerConnection.SignalingState.STABLE) {
                // Glare: both ends offered. The side that wins keeps its offer; the other rolls
                // its own back and answers.
                if (hooks?.shouldWinGlare(peerId) ?: config.outgoing) {
                    Log.i(TAG, "glare callId=$callId peerId=$peerId: keeping own offer")
                    return
                }
                Log.i(TAG, "glare callId=$callId peerId=$peerId: rolling back own offer")
                context.makingOffer = false
                // The rollback takes an empty description, and clearing makingOffer lets the
                // remote offer be answered.
                context.pc.setLocalDescription(SimpleSdpObserver(), SessionDescription(SessionDescription.Type.ROLLBACK, ""))
            }
            // A remote offer settles the negotiation, so the resend of our own offer is no longer
            // needed.
            cancelUnansweredCheck(context)
            context.pc.setRemoteDescription(
                RemoteOfferObserver(context, this, peerId),
                SessionDescription(SessionDescription.Type.OFFER, description.sdp),
            )
        }

        internal fun handleRemoteAnswer(peerId: String, description: SozvSessionDescription) {
            val context = peerMap[peerId] ?: return
            // Any answer that does not meet a pending local offer, such as a repeat, is dropped.
            if (context.pc.signalingState() != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
                Log.i(TAG, "stale answer dropped callId=$callId peerId=$peerId")
                return
            }
            cancelUnansweredCheck(context)
            context.pc.setRemoteDescription(
                RemoteAnswerObserver(context, this, peerId),
                SessionDescription(SessionDescription.Type.ANSWER, description.sdp),
            )
        }

        /** Candidates wait until the peer's remote description is set. */
        internal fun handleRemoteIce(peerId: String, candidate: SozvIceCandidate) {
            val ice = IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.candidate)
            val context = peerMap[peerId]
            // The check and the enqueue share the lock that flushRemoteCandidates drains under, so
            // a candidate is either queued before the flush or added directly afterwards.
            val queued = synchronized(pendingIce) {
                (context == null || !context.didSetRemoteDescription).also { if (it) pendingIce.getOrPut(peerId) { ArrayList() }.add(ice) }
            }
            if (!queued) context?.pc?.addIceCandidate(ice)
        }

        fun flushRemoteCandidates(context: MeshPeerContext) {
            // Adds the queued candidates in arrival order and removes the queue.
            synchronized(pendingIce) { pendingIce.remove(context.peerId) }?.forEach { context.pc.addIceCandidate(it) }
        }

        /** An offer still unanswered after a while is sent once more. */
        fun scheduleUnansweredOfferCheck(context: MeshPeerContext) {
            // The check resends the current local description once and does not reschedule itself.
            val check = Runnable {
                // The identity check keeps a check made for a closed peer from acting on a new
                // connection under the same id.
                if (stopped || peerMap[context.peerId] !== context) return@Runnable
                if (context.pc.signalingState() != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) return@Runnable
                Log.i(TAG, "offer unanswered callId=$callId peerId=${context.peerId}: sending it again")
                context.pc.localDescription?.let { signaling.sendOffer(context.peerId, it.toSozv()) }
            }
            // Posted so the cancel-and-replace happens on the session thread even when the
            // early-offer callback fires elsewhere; at most one check per peer is pending.
            signalingHandler.post {
                cancelUnansweredCheck(context)
                context.unanswered = check
                signalingHandler.postDelayed(check, UNANSWERED_OFFER_MS)
            }
        }

        private fun cancelUnansweredCheck(context: MeshPeerContext) {
            context.unanswered?.let(signalingHandler::removeCallbacks)
            context.unanswered = null
        }

        private fun renegotiate(peerId: String) {
            val context = peerMap[peerId] ?: return
            // Renegotiation waits for a stable state; offers already under way carry the current
            // tracks.
            if (context.pc.signalingState() != PeerConnection.SignalingState.STABLE) return
            makeOffer(context, "renegotiate")
        }

        internal fun waitEarlyGathering(early: SozvVoiceMediaSignaling, context: MeshPeerContext, tag: String) {
            if (stopped) return
            // A peer without a gather record cannot judge its early offer, so early offering is
            // abandoned.
            val gather = context.earlyGather ?: return failEarlyOffer(early, context)
            val decision = gather.observe(
                context.pc.localDescription?.description,
                context.pc.iceGatheringState() == PeerConnection.IceGatheringState.COMPLETE,
                SystemClock.elapsedRealtime(),
            )
            // No decision yet: the check polls again after GATHER_POLL_MS until observe returns
            // one or the session stops.
            if (decision == null) {
                signalingHandler.postDelayed({ waitEarlyGathering(early, context, tag) }, SozvWarmMediaHandle.GATHER_POLL_MS)
                return
            }
            early.mediaMark("early_gather", "$tag $decision")
            if (decision.useOffer) deliverEarlyOffer(early, context) else failEarlyOffer(early, context)
        }

        private fun deliverEarlyOffer(early: SozvVoiceMediaSignaling, context: MeshPeerContext) {
            // No local description means there is nothing to send, so early offering fails
            // instead.
            val offer = context.pc.localDescription ?: return failEarlyOffer(early, context)
            // Marked as sent before handing the offer over; the resend check is armed only when
            // provideEarlyOffer calls back.
            context.earlyOffer = 2
            early.provideEarlyOffer(offer.toSozv()) { scheduleUnansweredOfferCheck(context) }
        }

        /** Without a usable early offer the call goes on as an ordinary one. */
        internal fun failEarlyOffer(early: SozvVoiceMediaSignaling, context: MeshPeerContext) {
            // Clearing both flags lets handlePeerReady make an ordinary offer to this peer.
            context.makingOffer = false
            context.earlyOffer = 0
            early.mediaMark("early_offer", "failed")
        }

        fun closePeer(peerId: String, reason: String) {
            val context = peerMap.remove(peerId) ?: return
            Log.i(TAG, "close peer callId=$callId peerId=$peerId reason=$reason")
            cancelUnansweredCheck(context)
            synchronized(pendingIce) { pendingIce.remove(peerId) }
            // Detaches both the main remote sinks and the per-peer sinks from the peer's video
            // before the connection closes.
            context.remoteVideo?.let { track -> (remoteSinks + peerSinks[peerId].orEmpty()).forEach(track::removeSink) }
            remoteFrames.remove(peerId)
            runCatching { context.pc.close() }
            // If the target peer is closed, no new target is chosen here; the main remote view
            // stays empty until updateTargetPeer or a new peer sets one.
            if (targetPeerId == peerId) targetPeerId = null
        }

        fun updateTargetPeer(peerId: String?) {
            val before = targetPeerId?.let { peerMap[it]?.remoteVideo }
            // Moves the main remote sinks from the old target's video to the new one; passing null
            // only detaches them.
            remoteSinks.forEach { before?.removeSink(it) }
            targetPeerId = peerId
            remoteSinks.forEach { sink -> peerId?.let { peerMap[it]?.remoteVideo }?.addSink(sink) }
        }

        fun handlePeerLeft(peerId: String) {
            // A leaving peer is not closed here; the ticker keeps polling it and peerGone decides
            // later whether it is gone.
            leftPeers.add(peerId)
            peerGone.left(peerId, SystemClock.elapsedRealtime())
            updateScreenFromState()
        }

        fun handleParticipants(participants: List<SozvCallParticipant>) {
            // Each list replaces the metadata completely, so a participant missing from it loses
            // its entry.
            participantMetadataByPeerId.clear()
            participants.forEach { participantMetadataByPeerId[it.peerId] = it }
            val summaries = participants.map {
                NativeRoomParticipantSummaryState(
                    it.peerId, it.displayName.orEmpty(), it.avatarUrl, it.isOwner, it.isKnown,
                    it.connectionState ?: if (peerMap[it.peerId]?.connected == true) "connected" else null,
                    peerMap[it.peerId]?.remoteVideo != null, it.peerId == targetPeerId, null, it.userId?.toLongOrNull(),
                )
            }
            mainHandler.post { NativeCallScreenStore.update(NativeCallScreenPatch(callId, participantSummaries = summaries)) }
        }

        fun handleStatus(status: SozvCallStatus, raw: String?) {
            Log.i(TAG, "status callId=$callId status=$status raw=$raw")
            // The flag is true only while the status is WAITING_ADMISSION, and any other status
            // clears it.
            roomAdmissionPending = status == SozvCallStatus.WAITING_ADMISSION
            if (status == SozvCallStatus.RECONNECTING) SozvCallToast.showReconnecting() else SozvCallToast.hideReconnecting()
            updateScreenFromState()
        }

        fun handleEnded(reason: SozvCallEndReason, raw: String?) {
            // Toasts use the configured display name, empty when none is set.
            val name = config.displayName.orEmpty()
            when {
                // A desk transfer ends the call without any toast.
                raw == SozvDeskTransferProtocol.TRANSFERRED_REASON -> {}
                reason == SozvCallEndReason.BUSY -> SozvCallToast.showBusy(name)
                reason == SozvCallEndReason.REJECTED -> SozvCallToast.showDeclined(name)
                else -> SozvCallToast.showEnded(
                    name,
                    connectedSinceMs?.let { (SystemClock.elapsedRealtime() - it) / 1000 } ?: 0,
                    SozvCallToast.PEER_ENDED_TITLE,
                    SozvCallKit.host.callBackAction(callId)?.let { action -> { action.run() } },
                )
            }
            // For example, a BUSY end with no raw reason stops as "remote-busy".
            stop("remote-" + (raw ?: reason.name.lowercase()))
        }

        // ---- local media ----

        fun setMuted(muted: Boolean) {
            // The flag is stored first, so applyLocalAudio and the screen see the new value.
            this.muted = muted
            applyLocalAudio()
            Log.i(TAG, "callId=$callId " + SozvTenantProtocol.mediaStateLogLine(micIssue == null, localVideo, muted))
            updateScreenFromState()
        }

        internal fun setHeld(held: Boolean) {
            // Repeating the same hold state does nothing, so hold is not signaled twice.
            if (this.held == held) return
            this.held = held
            applyLocalAudio()
            // Remote audio for each peer follows the same three conditions as onTrack uses for a
            // newly arrived track.
            peerMap.values.forEach { setRemoteAudioEnabled(it, !held && !groupHeld && it.peerId !in groupSilenced) }
            // A failed hold signal is logged and does not undo the local hold.
            runCatching { signaling.sendHold(held) }.onFailure { Log.w(TAG, "sendHold failed callId=$callId", it) }
            onMainThread { SozvCallKit.host.onRuntimeHoldChanged(callId, held) }
            // Hold is passed to the loss watch, so silence while held is judged with that in mind.
            lossWatch.onMedia(peerMap.values.any { it.connected }, everConnected, held)
            updateScreenFromState()
        }

        fun setRemoteAudioEnabled(context: MeshPeerContext, enabled: Boolean) {
            context.remoteAudio?.setEnabled(enabled)
        }

        private fun applyLocalAudio() {
            // The local track sends only when the call is not muted, not held and not groupHeld.
            audioTrack?.setEnabled(!muted && !held && !groupHeld)
        }

        /**
         * Capture is on unless voice signaling reports it deferred; other signaling never defers
         * it.
         */
        private fun captureOn(): Boolean = voiceMedia?.captureDeferred != true

        /** While capture is deferred the connection neither records nor sends audio. */
        private fun applyCapture(context: MeshPeerContext) {
            val on = captureOn()
            // Recording and the audio sender's encodings are switched together, so while capture
            // is deferred nothing is recorded and nothing is sent.
            runCatching { context.pc.setAudioRecording(on) }
            context.audioSender?.let { setEncodingsActive(it, on) }
        }

        internal fun releaseCapture(reason: String) {
            Log.i(TAG, "release capture callId=$callId reason=$reason")
            // Re-applies capture to every peer, so it takes effect for each one once
            // captureDeferred reads false.
            peerMap.values.forEach(::applyCapture)
            voiceMedia?.mediaMark("capture", reason)
        }

        internal fun micPermissionChanged() {
            val issue = permissionIssue()
            // Only a permission issue is cleared by a new permission; a record error stays in
            // place.
            if (issue == null && micIssue?.isPermission == true) {
                micIssue = null
                // Recording is started again now that it can succeed.
                peerMap.values.forEach {
                    // Turning recording off before applying capture again forces recording to
                    // restart now that it can succeed.
                    it.pc.setAudioRecording(false)
                    applyCapture(it)
                }
            } else if (issue != null) {
                micIssue = issue
            }
            sendLocalMediaState()
        }

        private fun permissionIssue(): SozvMicIssue? = when {
            SozvMicAccess.hasPermission(context) -> null
            SozvMicAccess.isBlocked(context) -> SozvMicIssue.BLOCKED
            else -> SozvMicIssue.NO_PERMISSION
        }

        private fun sendLocalMediaState() {
            val issue = micIssue
            // Peers get the mic state through signaling; the screen gets the issue on the main
            // thread.
            signaling.sendMediaState(SozvMicAccess.localState(context, issue, recording))
            mainHandler.post { NativeCallScreenStore.updateCallExtras(callId) { it.copy(micIssue = issue) } }
        }

        fun publishPeerMicState() {
            // A single peer without a mic is enough to show the notice.
            val unavailable = peersWithoutMic.isNotEmpty()
            mainHandler.post { NativeCallScreenStore.updateCallExtras(callId) { it.copy(peerMicUnavailable = unavailable) } }
        }

        internal fun toggleVideo() {
            val track = videoTrack
            when {
                // With no track yet, video is created from scratch; otherwise the existing track
                // and camera are paused or resumed.
                track == null -> startVideo()
                localVideo -> {
                    track.setEnabled(false)
                    capturer?.stopCapture()
                    localVideo = false
                }
                else -> {
                    track.setEnabled(true)
                    // Resumes at the same 1280×720, 30 fps that startVideo uses.
                    capturer?.startCapture(1280, 720, 30)
                    localVideo = true
                }
            }
            updateScreenFromState()
        }

        private fun startVideo() {
            if (videoTrack != null) return
            // Without camera permission, no factory or no camera it returns quietly, and the call
            // stays audio-only.
            if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "no camera permission callId=$callId")
                return
            }
            val factory = media?.factory ?: return
            val cameras = Camera2Enumerator(context)
            // A front camera is preferred; otherwise the first camera listed is used.
            val name = cameras.deviceNames.firstOrNull(cameras::isFrontFacing) ?: cameras.deviceNames.firstOrNull() ?: return
            val source = factory.createVideoSource(false)
            val helper = SurfaceTextureHelper.create("SozvCapture", sharedEglContext())
            val camera = cameras.createCapturer(name, null)
            camera.initialize(helper, context, source.capturerObserver)
            camera.startCapture(1280, 720, 30)
            videoSource = source
            textureHelper = helper
            capturer = camera
            usingFrontCamera = cameras.isFrontFacing(name)
            localVideo = true
            // Local views attached earlier get the new track. Adding senders to the peers then
            // triggers onRenegotiationNeeded for peers that already have a remote description.
            videoTrack = factory.createVideoTrack("sozv_android_video", source).also { track -> localSinks.forEach(track::addSink) }
            peerMap.values.forEach(::ensureLocalMediaSenders)
        }

        internal fun switchCamera() {
            // Does nothing until a camera has been started.
            capturer?.switchCamera(CallCameraSwitchHandler(this))
        }

        // ---- audio routes ----

        private fun audio(): AudioManager? = context.getSystemService(AudioManager::class.java)

        private fun routes(): List<SozvAudioRoute> {
            // Only wired headsets, wired headphones, USB headsets and Bluetooth SCO outputs count
            // as devices; other outputs are skipped.
            val devices = audio()?.getDevices(AudioManager.GET_DEVICES_OUTPUTS).orEmpty().mapNotNull { device ->
                val kind = when (device.type) {
                    AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_USB_HEADSET -> SozvAudioRouteKind.WIRED
                    AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> SozvAudioRouteKind.BLUETOOTH
                    else -> return@mapNotNull null
                }
                SozvAudioRoute.device(kind, device.id.toString(), device.productName?.toString())
            }
            // Earpiece and speaker are always listed, and the policy orders them together with the
            // devices.
            return SozvAudioRoutePolicy.ordered(listOf(SozvAudioRoute.EARPIECE, SozvAudioRoute.SPEAKER) + devices)
        }

        /** The speaker, or else the best external route or the earpiece. */
        internal fun toggleSpeaker() {
            // Asks for the opposite of the current speaker state; nothing changes if the policy
            // returns no route.
            SozvAudioRoutePolicy.forSpeaker(routes(), !speaker)?.let { selectRoute(it.id) }
        }

        internal fun selectRoute(routeId: String) {
            // An unknown or vanished route is logged and leaves the current routing unchanged.
            val next = SozvAudioRoutePolicy.resolve(routes(), routeId)
            if (next == null) {
                Log.w(TAG, "audio route not available callId=$callId route=$routeId")
                return
            }
            audio()?.let { manager ->
                manager.mode = AudioManager.MODE_IN_COMMUNICATION
                manager.isSpeakerphoneOn = next.kind == SozvAudioRouteKind.SPEAKER
                // On API 31 and later an external route is also chosen as the communication
                // device, matched by "kind key:device id". On older versions only the speakerphone
                // flag is set.
                if (next.isExternal && Build.VERSION.SDK_INT >= 31) {
                    manager.availableCommunicationDevices.firstOrNull { "${next.kind.key}:${it.id}" == next.id }?.let(manager::setCommunicationDevice)
                }
            }
            // The flag follows the chosen route even when AudioManager is unavailable.
            speaker = next.kind == SozvAudioRouteKind.SPEAKER
            // The published state carries a fresh route list, so newly added devices show up in
            // the picker.
            SozvAudioRoutes.publish(SozvAudioRouteState(callId, next, routes()))
            updateScreenFromState()
        }

        // ---- renderers ----

        internal fun attachSinks(remote: VideoSink, local: VideoSink?) {
            remoteSinks.add(remote)
            // Only the target peer's video reaches the main sink; if no video has arrived yet,
            // onTrack attaches the sink later.
            targetPeerId?.let { peerMap[it]?.remoteVideo }?.addSink(remote)
            local?.let {
                localSinks.add(it)
                videoTrack?.addSink(it)
            }
        }

        internal fun detachSinks(remote: VideoSink, local: VideoSink?) {
            remoteSinks.remove(remote)
            // The sink is removed from every peer's video, since the target may have changed since
            // it was attached.
            peerMap.values.forEach { it.remoteVideo?.removeSink(remote) }
            local?.let {
                localSinks.remove(it)
                videoTrack?.removeSink(it)
            }
        }

        internal fun attachPeerSink(peerId: String, sink: VideoSink) {
            // Remembered per peer, so the sink also gets that peer's video if the track arrives
            // later.
            peerSinks.getOrPut(peerId) { LinkedHashSet() }.add(sink)
            peerMap[peerId]?.remoteVideo?.addSink(sink)
        }

        internal fun detachPeerSink(peerId: String, sink: VideoSink) {
            peerSinks[peerId]?.remove(sink)
            peerMap[peerId]?.remoteVideo?.removeSink(sink)
        }

        fun markRemoteVideoFrame(peerId: String) = onMediaThread {
            // Only the first frame per peer refreshes the screen, because later adds return false.
            if (remoteFrames.add(peerId)) updateScreenFromState()
        }

        // ---- screen ----

        fun updateScreenFromState() = onMediaThread {
            val since = connectedSinceMs
            val remoteVideo = targetPeerId?.let { peerMap[it]?.remoteVideo }
            val patch = NativeCallScreenPatch(
                callId,
                isConnected = since != null,
                audioSessionActive = since != null && !held,
                isMuted = muted,
                isSpeaker = speaker,
                isVideo = config.isVideo || videoTrack != null || remoteVideo != null,
                isLocalVideoEnabled = localVideo,
                hasRemoteVideo = remoteVideo != null,
                hasRemoteVideoFrames = targetPeerId in remoteFrames,
                isUsingFrontCamera = usingFrontCamera,
                elapsedSeconds = since?.let { ((SystemClock.elapsedRealtime() - it) / 1000).toInt() } ?: 0,
                roomAdmissionPending = roomAdmissionPending,
            )
            mainHandler.post {
                NativeCallScreenStore.update(patch)
                NativeOngoingCall.applyRuntimeUpdate(callId, patch.isConnected, muted, speaker, patch.isVideo, localVideo, patch.hasRemoteVideo)
            }
        }

        internal fun snapshot(): NativeCallScreenSnapshot {
            // A screen the store already shows for this call wins over one rebuilt from config.
            NativeCallScreenStore.current()?.takeIf { it.callId == callId }?.let { return it }
            // The arguments follow the snapshot's positional fields: not incoming, no audio
            // session, level 0, no remote video and no participants yet.
            return NativeCallScreenSnapshot(
                callId, config.displayName.orEmpty(), config.avatarUrl, false, connectedSinceMs != null, false, 0.0, false,
                muted, speaker, config.isVideo, config.startWithLocalVideo == true, false, false, usingFrontCamera, 0,
                config.isRoom, config.isRoomOrganizer, config.shareUrl, emptyList(), null,
                NativeCallScreenMetaState(locale = config.locale), presentation = config.presentation,
            )
        }

        /** Talk levels, elapsed time and the watches, while the session lives. */
        private val ticker = object : Runnable {
            override fun run() {
                if (stopped) return
                val now = SystemClock.elapsedRealtime()
                // Polls connected peers, and also peers that left, to see whether their packets
                // still arrive. getStats answers asynchronously, so the results are handed back to
                // the session thread.
                peerMap.values.filter { it.connected || it.peerId in leftPeers }.forEach { context ->
                    context.pc.getStats { report ->
                        val inbound = report.statsMap.values.filter { it.type == "inbound-rtp" && it.members["kind"] == "audio" }
                        // Packets are summed over all inbound audio streams, while the level is
                        // the loudest of them.
                        val packets = inbound.sumOf { (it.members["packetsReceived"] as? Number)?.toLong() ?: 0L }
                        val level = inbound.maxOfOrNull { (it.members["audioLevel"] as? Number)?.toDouble() ?: 0.0 } ?: 0.0
                        onMediaThread {
                            peerGone.inbound(context.peerId, packets, now)
                            if (context.peerId == targetPeerId) themLevel = level
                        }
                    }
                }
                if (config.endWhenPeerGone) peerGone.gone(now)?.let { gone ->
                    if (peerMap.keys.all { it == gone || it in leftPeers }) return stop("peer-gone")
                    closePeer(gone, "peer-gone")
                }
                // Levels are published only for the connected active call. The local side reads 0
                // while muted, held or with capture deferred.
                if (connectedSinceMs != null && active === this@CallSession) {
                    val me = if (muted || held || !captureOn()) 0.0 else NativeMicLevel.take()
                    NativeCallTalkLevels.publish(NativeCallTalkLevel(callId, themLevel, me))
                }
                if (++ticks % 5 == 0) updateScreenFromState()
                // The ticker reschedules itself; stop() removes it and the stopped check ends any
                // run already queued.
                signalingHandler.postDelayed(this, TICK_MS)
            }
        }

        private fun handleConnection(peerId: String, state: PeerConnection.PeerConnectionState?) {
            val context = peerMap[peerId] ?: return
            // Any state other than CONNECTED, null included, counts as not connected.
            context.connected = state == PeerConnection.PeerConnectionState.CONNECTED
            val connected = peerMap.values.any { it.connected }
            Log.i(TAG, "connection callId=$callId peerId=$peerId state=$state")
            // The connected time is set once, on the first connected peer, and never reset, so
            // elapsed time runs across reconnects.
            if (connected && connectedSinceMs == null) {
                connectedSinceMs = SystemClock.elapsedRealtime()
                voiceMedia?.mediaMark("connected")
            }
            everConnected = everConnected || connected
            hooks?.onMediaConnectionChanged(connected)
            lossWatch.onMedia(connected, everConnected, held)
            updateScreenFromState()
        }

        /** Hears one peer's connection; everything it learns is handled on the session's thread. */
        inner class MeshPeerObserver(val peerId: String) : PeerConnection.Observer {
            /**
             * Set right after the connection is created, because the connection needs this
             * observer before the context can exist.
             */
            @Volatile internal var context: MeshPeerContext? = null

            override fun onIceCandidate(candidate: IceCandidate?) {
                // Null candidates are ignored; the rest are sent through signaling on the session
                // thread.
                candidate ?: return
                onMediaThread { signaling.sendIce(peerId, SozvIceCandidate(candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex)) }
            }

            override fun onConnectionChange(state: PeerConnection.PeerConnectionState?) = onMediaThread { handleConnection(peerId, state) }

            override fun onTrack(transceiver: RtpTransceiver?) {
                val track = transceiver?.receiver?.track() ?: return
                onMediaThread {
                    val context = peerMap[peerId] ?: return@onMediaThread
                    when (track) {
                        is VideoTrack -> {
                            context.remoteVideo = track
                            // The frame probe gets its own flag for this track, so each track can
                            // report its first frame.
                            track.addSink(FrameProbe(AtomicBoolean(false), this@CallSession, this, track))
                            peerSinks[peerId]?.forEach(track::addSink)
                            // The main remote sinks are added only when this peer is the target.
                            if (peerId == targetPeerId) remoteSinks.forEach(track::addSink)
                            updateScreenFromState()
                        }
                        is AudioTrack -> {
                            context.remoteAudio = track
                            // Remote audio starts muted when the call is held, groupHeld or the
                            // peer is silenced.
                            setRemoteAudioEnabled(context, !held && !groupHeld && peerId !in groupSilenced)
                        }
                    }
                }
            }

            /**
             * Read when it fires: before the first remote description the negotiation under way
             * carries the tracks, so only a later change of tracks is negotiated again.
             */
            override fun onRenegotiationNeeded() {
                if (context?.didSetRemoteDescription == true) onMediaThread { renegotiate(peerId) }
            }

            override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {}
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
            override fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent?) {}
            override fun onAddStream(stream: MediaStream?) {}
            override fun onRemoveStream(stream: MediaStream?) {}
            override fun onDataChannel(dataChannel: DataChannel?) {}
            override fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) {}
        }
    }
}
