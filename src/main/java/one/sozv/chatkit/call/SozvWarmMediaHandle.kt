package one.sozv.chatkit.call

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.RtpSender
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

// Best-effort local WebRTC media warmup: builds the media factory, the audio source/track and a
// PeerConnection with a local offer on a dedicated worker thread.
//
// Any failure leaves the warm result null. Owns the [SozvCallRuntime.NativeMediaFactory] and the
// pre-created source/track/PeerConnection until the warm result is taken or disposed.

internal class SozvWarmMediaHandle(
    context: Context,
    private val iceServers: () -> List<SozvIceServer>,
) {
    private val appContext = context.applicationContext
    private val thread = HandlerThread("SozvVoicePrewarm").also { it.start() }
    private val handler = Handler(thread.looper)
    private val ready = CountDownLatch(1)
    private val taken = AtomicBoolean(false)
    private val disposed = AtomicBoolean(false)
    @Volatile private var result: SozvWarmMedia? = null
    /** Set once the offer is under way; from then on the build itself closes what it made. */
    @Volatile private var offerPending = false
    private val t0 = SystemClock.elapsedRealtime()

    init {
        // Every native object is created, polled and disposed on this one worker thread, so build,
        // polling and dispose never run at the same time.
        handler.post { build() }
    }

    /** Wait up to [waitMs] for the build; null if unavailable or still pending. */
    fun await(waitMs: Long): SozvWarmMedia? {
        if (disposed.get()) return null
        try {
            // A negative wait is clamped to zero, which makes this a non-blocking check. A timeout
            // or interrupt is swallowed, and the current result is returned, which may still be
            // null.
            ready.await(waitMs.coerceAtLeast(0), TimeUnit.MILLISECONDS)
        } catch (_: Throwable) {}
        return result
    }

    /** Claim the warm result (single-consumer) AND halt its worker thread. After take() the
     *  handle must not be touched again (its remaining work is quitSafely'd). */
    fun take(waitMs: Long): SozvWarmMedia? {
        val media = await(waitMs) ?: return null
        // Only the first caller past this point gets the media, and a later take returns null. A
        // handle that is already disposed never hands out its result.
        if (disposed.get() || !taken.compareAndSet(false, true)) return null
        quitThread()
        return media
    }

    /** Idempotent cleanup for a prewarm that was never taken. No-op after take(). */
    fun dispose(reason: String) {
        // Once taken, the media belongs to the caller and must not be closed here.
        if (taken.get() || !disposed.compareAndSet(false, true)) return
        handler.post {
            val media = result
            if (media != null) {
                Log.i(TAG, "prewarm media disposed reason=" + reason)
                try { media.pc.close() } catch (_: Throwable) {}
                try { media.audioSource.dispose() } catch (_: Throwable) {}
                try { media.media.factory.dispose() } catch (_: Throwable) {}
            }
            result = null
            // Releases any await still blocked, so it returns null right away.
            ready.countDown()
            // An offer or a gathering poll still under way closes its objects and quits the thread
            // itself, as quitSafely would drop its later posts.
            if (media != null || !offerPending) quitThread()
        }
    }

    private fun quitThread() {
        try { thread.quitSafely() } catch (_: Throwable) {}
    }

    private fun build() {
        if (disposed.get()) return
        try {
            val record = SozvForwardingRecordListener()
            // Starts as "not disabled". The holder of the warm result can swap the lambda later,
            // and the factory callback reads the current value on each call.
            val recordDisabled = AtomicReference<() -> Boolean> { false }
            val media = SozvCallRuntime.ensureFactory(
                appContext,
                { recordDisabled.get()() },
                record,
            )
            val factory = media.factory
            val source = factory.createAudioSource(MediaConstraints())
            val track = factory.createAudioTrack("sozv_android_audio_prewarm", source)

            val servers = ArrayList<PeerConnection.IceServer>()
            for (server in iceServers()) {
                server.toWebrtcServer()?.let { servers.add(it) }
            }
            val config = PeerConnection.RTCConfiguration(servers).apply {
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            }
            val peerObserver = SozvForwardingPeerObserver()
            val pc = factory.createPeerConnection(config, peerObserver)
            // Without a PeerConnection there is nothing to warm. The source and factory are
            // released, and waiters are woken with a null result.
            if (pc == null) {
                try { source.dispose() } catch (_: Throwable) {}
                try { factory.dispose() } catch (_: Throwable) {}
                ready.countDown()
                return
            }
            // Keeps the microphone from recording while the connection is only being prepared.
            try { pc.setAudioRecording(false) } catch (_: Throwable) {}

            // Add the mic track and keep its encodings inactive.
            val sender = pc.addTrack(track, listOf("sozv-android-native-stream"))
            // Inactive encodings mean no audio is sent until they are switched on again.
            if (sender != null) setEncodingsActive(sender, false)

            // Create and set the local offer, then poll ICE gathering until the gather policy
            // reaches a decision. A failed offer closes the connection, source and factory.
            val constraints = MediaConstraints().apply {
                mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
                mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"))
            }
            offerPending = true
            pc.createOffer(object : SdpObserver {
                override fun onCreateSuccess(description: SessionDescription) {
                    pc.setLocalDescription(object : SdpObserver {
                        override fun onSetSuccess() {
                            val gather = SozvEarlyOfferGather(SystemClock.elapsedRealtime())
                            // SDP callbacks can arrive on a WebRTC thread, so polling moves back
                            // to the worker thread.
                            handler.post {
                                waitGathering(media, source, track, servers, pc, sender, peerObserver, record, recordDisabled, gather)
                            }
                        }
                        override fun onSetFailure(e: String?) {
                            Log.w(TAG, "prewarm set local offer failed: " + e)
                            handler.post { closeOffer(media, source, pc) }
                        }
                        override fun onCreateSuccess(p: SessionDescription?) {}
                        override fun onCreateFailure(p: String?) {}
                    }, description)
                }
                override fun onCreateFailure(e: String?) {
                    Log.w(TAG, "prewarm create offer failed: " + e)
                    handler.post { closeOffer(media, source, pc) }
                }
                override fun onSetSuccess() {}
                override fun onSetFailure(e: String?) {}
            }, constraints)
        } catch (e: Throwable) {
            Log.w(TAG, "prewarm media failed", e)
            ready.countDown()
        }
    }

    /** Closes a build that gives no result, wakes the waiters and stops the worker thread. */
    private fun closeOffer(media: SozvCallRuntime.NativeMediaFactory, source: AudioSource, pc: PeerConnection) {
        try { pc.close() } catch (_: Throwable) {}
        try { source.dispose() } catch (_: Throwable) {}
        try { media.factory.dispose() } catch (_: Throwable) {}
        ready.countDown()
        quitThread()
    }

    private fun waitGathering(
        media: SozvCallRuntime.NativeMediaFactory,
        source: AudioSource,
        track: AudioTrack,
        servers: List<PeerConnection.IceServer>,
        pc: PeerConnection,
        sender: RtpSender?,
        observer: SozvForwardingPeerObserver,
        record: SozvForwardingRecordListener,
        recordDisabled: AtomicReference<() -> Boolean>,
        gather: SozvEarlyOfferGather,
    ) {
        if (disposed.get()) {
            closeOffer(media, source, pc)
            return
        }

        // Both reads are guarded because a closed connection can throw.
        val sdp = try { pc.localDescription?.description } catch (_: Throwable) { null }
        val state = try { pc.iceGatheringState() } catch (_: Throwable) { null }
        val decision = gather.observe(
            sdp,
            state == PeerConnection.IceGatheringState.COMPLETE,
            SystemClock.elapsedRealtime(),
        )
        // A null decision means the gather rule has not settled yet. The check is repeated every
        // GATHER_POLL_MS.
        if (decision == null) {
            handler.postDelayed({
                waitGathering(media, source, track, servers, pc, sender, observer, record, recordDisabled, gather)
            }, GATHER_POLL_MS)
            return
        }
        // The result is written before countDown, so any await that wakes sees it.
        result = SozvWarmMedia(media, source, track, servers, pc, sender, observer, record, recordDisabled, gather, decision)
        Log.i(TAG, "prewarm media ready +" + (SystemClock.elapsedRealtime() - t0) + "ms " + decision)
        ready.countDown()
    }

    companion object {
        const val GATHER_POLL_MS = 20L
        private const val TAG = "SozvAgentVoice"

        fun setEncodingsActive(sender: RtpSender, active: Boolean): Boolean {
            return try {
                val params = sender.parameters
                val encodings = params?.encodings
                // Returns false when there are no encodings to change. Returns true without
                // calling setParameters when all encodings already match. Otherwise returns what
                // setParameters reports.
                if (params == null || encodings == null || encodings.isEmpty()) return false
                if (encodings.all { it.active == active }) return true
                encodings.forEach { it.active = active }
                sender.setParameters(params)
            } catch (_: Throwable) {
                false
            }
        }

        fun SozvIceServer.toWebrtcServer(): PeerConnection.IceServer? {
            // Blank URLs are dropped. A server with no usable URL is skipped entirely.
            val urlList = urls.map { it.trim() }.filter { it.isNotEmpty() }
            if (urlList.isEmpty()) return null
            val builder = PeerConnection.IceServer.builder(urlList)
            // A blank username or credential is left unset rather than passed as an empty string.
            username?.trim()?.takeIf { it.isNotEmpty() }?.let { builder.setUsername(it) }
            credential?.trim()?.takeIf { it.isNotEmpty() }?.let { builder.setPassword(it) }
            return builder.createIceServer()
        }
    }
}
