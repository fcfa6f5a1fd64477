package one.sozv.chatkit.call

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * A tenant room's signaling: [SozvTenantProtocol] over one socket to the room's backend, for the
 * call runtime and, on agent calls, for the voice session (chat, agent events, the early offer and
 * warm media). The socket opens on the first use, so prewarm and prepare can come before [connect].
 */
internal class SozvTenantRoomSignaling(private val args: SozvTenantCallArgs) : SozvCallSignaling, SozvVoiceMediaSignaling {
    @Volatile var warmMedia: SozvWarmMediaHandle? = null
    @Volatile var warmedAtMs = 0L
    @Volatile var onPeerContext: ((SozvCallContext) -> Unit)? = null
    @Volatile var onChatMessage: ((JSONObject) -> Unit)? = null
    @Volatile var onChatHistory: ((List<JSONObject>) -> Unit)? = null
    @Volatile var onAgentCallRefused: ((String) -> Unit)? = null
    @Volatile var agentUi: String? = null
    @Volatile var deferCapture = false
    @Volatile var earlyOfferWanted = false
    @Volatile var onAgentCallStarted: ((JSONObject?) -> Unit)? = null
    @Volatile var onAgentEvent: ((String, JSONObject?) -> Unit)? = null
    @Volatile var onTransport: ((Boolean) -> Unit)? = null
    @Volatile var onLocalMediaState: ((SozvLocalMediaState) -> Unit)? = null
    @Volatile var onMediaMark: ((String, String?) -> Unit)? = null
    @Volatile var onChatJoined: (() -> Unit)? = null

    override val localPeerId: String = SozvTenantProtocol.LOCAL_PEER_ID
    override val wantsEarlyOffer: Boolean get() = earlyOfferWanted
    override val captureDeferred: Boolean get() = deferCapture

    private val transport: SozvTenantTransport = SozvTenantSocketIoTransport(args.apiBaseUrl)
    private val main = Handler(Looper.getMainLooper())
    private val started = AtomicBoolean(false)
    private val agentRequested = AtomicBoolean(false)
    @Volatile private var listener: SozvCallSignalingListener? = null
    private var connected = false
    private var joined = false
    @Volatile private var closed = false
    private val startWithoutOffer = Runnable { startAgent(null) }

    /** The room's desk transfer (targets, start, cancel and the state the server reports). */
    val deskTransfer = SozvDeskTransferSession(
        args.roomToken,
        args.locale,
        emitWithAck = { event, payload, onAck ->
            ensureStarted()
            transport.emitWithAck(event, payload, onAck)
            true
        },
        // The call screen reads the session as it renders, so publishing the room's call again
        // refreshes it.
        onChanged = { NativeCallScreenStore.updateCallExtras(SozvTenantCall.callIdFor(args.roomToken)) { it } },
        notify = SozvDeskTransferNotice::show,
    )

    // Named as SozvTenantCall.callIdFor names the room's call.
    private val group = SozvGroupSession("tenant-" + args.roomToken.trim(), args.roomToken, args.locale, transport::emit) { listener }

    override fun connect(listener: SozvCallSignalingListener) {
        this.listener = listener
        ensureStarted()
        joinOnce()
    }

    override fun fetchIceServers(): List<SozvIceServer> {
        val conn = URL(SozvTenantProtocol.iceUrl(args.apiBaseUrl)).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 15_000
            conn.readTimeout = 20_000
            conn.setRequestProperty("Accept", "application/json")
            val status = conn.responseCode
            if (status !in 200..299) throw IOException("ice servers: http $status")
            return SozvTenantProtocol.parseIceServers(JSONObject(conn.inputStream.bufferedReader().use { it.readText() }))
        } finally {
            conn.disconnect()
        }
    }

    override fun sendOffer(peerId: String, description: SozvSessionDescription) =
        send(peerId, SozvTenantProtocol.EVENT_OFFER, description.type.wire, SozvTenantProtocol.descriptionPayload(args.roomToken, description))

    override fun sendAnswer(peerId: String, description: SozvSessionDescription) =
        send(peerId, SozvTenantProtocol.EVENT_ANSWER, description.type.wire, SozvTenantProtocol.descriptionPayload(args.roomToken, description))

    override fun sendIce(peerId: String, candidate: SozvIceCandidate) =
        send(peerId, SozvTenantProtocol.EVENT_ICE, "ice", SozvTenantProtocol.icePayload(args.roomToken, candidate))

    /** The other party of the room hears the room's events; a group guest hears group signals. */
    private fun send(peerId: String, event: String, type: String, payload: JSONObject) {
        if (peerId == SozvCallSignaling.REMOTE_PEER_ID) {
            transport.emit(event, payload)
        } else {
            transport.emit(SozvGroupProtocol.EVENT_SIGNAL, SozvGroupProtocol.signalPayload(args.roomToken, SozvGroupPlan.serverPeer(peerId, args.role), type, payload))
        }
    }

    override fun leave(reason: String) {
        if (closed) return
        closed = true
        main.removeCallbacks(startWithoutOffer)
        warmMedia?.dispose(reason)
        group.close()
        if (!started.get()) return
        if (SozvTenantProtocol.isUserHangup(reason)) {
            transport.emit(SozvTenantProtocol.EVENT_CALL_FINISH, SozvTenantProtocol.finishPayload(reason))
        }
        transport.emit(SozvTenantProtocol.EVENT_LEAVE_ROOM, JSONObject().put("roomToken", args.roomToken))
        transport.close()
    }

    override fun sendHold(held: Boolean) {
        transport.emit(SozvTenantProtocol.EVENT_AGENT_CALL_HOLD, SozvTenantProtocol.agentPayload(args).put("held", held))
    }

    override fun sendMediaState(state: SozvLocalMediaState) {
        onLocalMediaState?.invoke(state)
        // An undecided microphone is not reported.
        val microphone = SozvTenantProtocol.microphoneAvailable(state) ?: return
        transport.emit(SozvTenantProtocol.EVENT_MEDIA_STATE, SozvTenantProtocol.mediaStatePayload(args.roomToken, microphone))
    }

    override fun provideEarlyOffer(description: SozvSessionDescription, onDelivered: () -> Unit) {
        main.removeCallbacks(startWithoutOffer)
        startAgent(description)
        onDelivered()
    }

    override fun takeWarmMedia(waitMs: Long): SozvWarmMedia? = warmMedia?.take(waitMs)

    override fun mediaMark(name: String, detail: String?) {
        onMediaMark?.invoke(name, detail)
    }

    fun requestPrepare() {
        ensureStarted()
        transport.emit(SozvTenantProtocol.EVENT_AGENT_CALL_PREPARE, SozvTenantProtocol.agentPayload(args))
    }

    fun sendChatText(payload: JSONObject, onAck: (JSONObject?) -> Unit) {
        ensureStarted()
        transport.emitWithAck(SozvTenantProtocol.EVENT_CHAT_SEND, payload, onAck)
    }

    fun sendAgentAction(payload: JSONObject) {
        ensureStarted()
        transport.emit(SozvTenantProtocol.EVENT_AGENT_ACTION, payload)
    }

    private fun ensureStarted() {
        if (closed || !started.compareAndSet(false, true)) return
        transport.start(object : SozvTenantTransport.Callbacks {
            override fun onConnected() {
                synchronized(this@SozvTenantRoomSignaling) { connected = true }
                onTransport?.invoke(true)
                joinOnce()
            }

            override fun onDisconnected(reason: String?) {
                synchronized(this@SozvTenantRoomSignaling) {
                    connected = false
                    joined = false
                }
                onTransport?.invoke(false)
                if (!closed) listener?.onStatus(SozvCallStatus.RECONNECTING, reason)
            }

            override fun onConnectError(message: String?) {
                onTransport?.invoke(false)
                listener?.onError(SozvCallSignalingError("connect_error", message))
            }

            override fun onEvent(event: String, payload: JSONObject?) = dispatch(event, payload)
        })
    }

    /** Joins once a connection and the runtime are both there, once per connection. */
    private fun joinOnce() {
        synchronized(this) {
            if (joined || !connected || listener == null) return
            joined = true
        }
        join()
    }

    /**
     * Joins the room (again after a reconnect). An agent call starts the agent once: with the
     * early offer, whose start joins too, when one is wanted and comes in time.
     */
    private fun join() {
        if (closed) return
        if (args.isAgent) transport.emit(SozvAgentCallHistory.EVENT_JOIN, SozvAgentCallHistory.joinPayload(args))
        if (args.isAgent && earlyOfferWanted && !agentRequested.get()) {
            main.postDelayed(startWithoutOffer, EARLY_OFFER_WAIT_MS)
            return
        }
        val payload = SozvTenantProtocol.joinPayload(args)
        if (args.role == SozvGroupProtocol.ROLE_GUEST) SozvGroupProtocol.addJoinFields(payload, args.role)
        transport.emit(SozvTenantProtocol.EVENT_JOIN_ROOM, payload)
        if (args.isAgent) startAgent(null)
    }

    private fun startAgent(offer: SozvSessionDescription?) {
        if (closed || !agentRequested.compareAndSet(false, true)) return
        // Without an offer the room was joined before; with one the start joins unless refused.
        if (offer == null && earlyOfferWanted) transport.emit(SozvTenantProtocol.EVENT_JOIN_ROOM, SozvTenantProtocol.joinPayload(args))
        transport.emitWithAck(SozvTenantProtocol.EVENT_AGENT_CALL_START, SozvTenantProtocol.agentStartPayload(args, agentUi, offer)) { ack ->
            val error = SozvTenantProtocol.agentCallError(ack)
            if (error != null) {
                onAgentCallRefused?.invoke(error)
                return@emitWithAck
            }
            onAgentCallStarted?.invoke(ack)
            if (offer != null && !SozvTenantProtocol.joinAccepted(ack)) transport.emit(SozvTenantProtocol.EVENT_JOIN_ROOM, SozvTenantProtocol.joinPayload(args))
        }
    }

    private fun dispatch(event: String, payload: JSONObject?) {
        val listener = listener
        val remote = SozvCallSignaling.REMOTE_PEER_ID
        when (event) {
            // The ring watch's own join is confirmed with watch set; it is not this call's.
            SozvTenantProtocol.EVENT_JOIN_SUCCESS -> if (payload?.optBoolean("watch", false) != true) listener?.onJoined(localPeerId)
            SozvTenantProtocol.EVENT_PEER_READY -> {
                SozvCallContext.fromJson(payload?.opt("callContext"))?.let { onPeerContext?.invoke(it) }
                SozvTenantProtocol.peerMicrophone(payload)?.let { listener?.onRemoteMediaState(remote, null, it, "peer_ready") }
                listener?.onPeerReady(remote, SozvTenantProtocol.shouldOffer(payload, args))
            }
            SozvTenantProtocol.EVENT_OFFER ->
                SozvTenantProtocol.parseDescription(payload, SozvSessionDescription.Type.OFFER)?.let { listener?.onRemoteOffer(remote, it) }
            SozvTenantProtocol.EVENT_ANSWER ->
                SozvTenantProtocol.parseDescription(payload, SozvSessionDescription.Type.ANSWER)?.let { listener?.onRemoteAnswer(remote, it) }
            SozvTenantProtocol.EVENT_ICE -> SozvTenantProtocol.parseCandidate(payload)?.let { listener?.onRemoteIce(remote, it) }
            SozvTenantProtocol.EVENT_PEER_MEDIA_STATE -> SozvTenantProtocol.peerMicrophone(payload)?.let {
                listener?.onRemoteMediaState(remote, SozvTenantProtocol.text(payload, "userId"), it, SozvTenantProtocol.text(payload, "reason"))
            }
            SozvTenantProtocol.EVENT_ROOM_STATUS -> {
                val raw = SozvTenantProtocol.text(payload, "status")
                val status = SozvTenantProtocol.roomStatus(raw)
                if (status == null) listener?.onEnded(SozvTenantProtocol.endReason(SozvTenantProtocol.text(payload, "reason")), raw)
                else listener?.onStatus(status, raw)
            }
            SozvTenantProtocol.EVENT_ROOM_ENDED -> {
                val reason = SozvTenantProtocol.text(payload, "reason")
                listener?.onEnded(SozvTenantProtocol.endReason(reason), reason)
            }
            SozvTenantProtocol.EVENT_ANSWERED_ELSEWHERE ->
                listener?.onEnded(SozvCallEndReason.ENDED, SozvTenantProtocol.ANSWERED_ELSEWHERE_REASON)
            SozvTenantProtocol.EVENT_ERROR -> {
                val code = SozvTenantProtocol.text(payload, "code") ?: "error"
                listener?.onError(SozvCallSignalingError(code, SozvTenantProtocol.text(payload, "message"), SozvTenantProtocol.isFatalError(code)))
            }
            SozvAgentCallHistory.EVENT_HISTORY -> {
                onChatHistory?.invoke(SozvAgentCallHistory.messages(payload))
                onChatJoined?.invoke()
            }
            SozvAgentCallHistory.EVENT_MESSAGE, SozvTenantProtocol.EVENT_CHAT_MESSAGE -> payload?.let { onChatMessage?.invoke(it) }
            SozvTenantProtocol.EVENT_AGENT_CALL_STATE, SozvTenantProtocol.EVENT_AGENT_VOICE_STATE -> onAgentEvent?.invoke(event, payload)
            SozvDeskTransferProtocol.EVENT_STATE -> deskTransfer.onState(payload)
            SozvDeskTransferProtocol.EVENT_TRANSFERRED -> {
                deskTransfer.onTransferred(payload)
                SozvDeskTransferNotice.showTransferred(deskTransfer.movedTo, args.locale)
                listener?.onEnded(SozvCallEndReason.ENDED, SozvDeskTransferProtocol.TRANSFERRED_REASON)
            }
            in SozvGroupProtocol.INCOMING_EVENTS -> group.onEvent(event, payload)
        }
    }

    private companion object {
        const val TAG = "SozvTenantRoom"
        /** Longer than the early offer's gathering may take (SozvEarlyOfferGather.MAX_MS). */
        const val EARLY_OFFER_WAIT_MS = 2_500L
    }
}
