/*
 * Reads a group call room's state from the server's JSON and keeps, for each call, a session that
 * routes the room's signaling events. onEvent dispatches each event: a state frame updates me and
 * state, registers the session in SozvGroupCalls, passes hold and silencing to the media listener,
 * closes guests the plan drops, then posts a snapshot to the host and the group panel on the main
 * thread. Peer signals become offers, answers and ICE candidates for the listener, and a directory
 * reply goes to the latest pending callback. Any other event is shown as an error notice.
 */
package one.sozv.chatkit.call

import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONObject

/** A group call room as the server's `external_group_state` describes it. */
internal data class SozvGroupState(
    val active: Boolean,
    val participants: List<SozvGroupParticipant>,
    /** The most participants the room takes; null leaves the plan's default. */
    val limit: Int? = null,
    val orderId: String? = null,
    val transfer: SozvGroupTransfer? = null,
) {
    /**
     * Null when peer is null or no participant has that peer; if several match, the first wins.
     */
    fun participant(peer: String?): SozvGroupParticipant? = peer?.let { p -> participants.firstOrNull { it.peer == p } }

    companion object {
        fun from(json: JSONObject?): SozvGroupState? {
            json ?: return null
            // A missing array counts as length 0, giving no participants; entries
            // SozvGroupParticipant.from rejects are dropped.
            val list = json.optJSONArray("participants")
            return SozvGroupState(
                active = json.optBoolean("active", false),
                participants = (0 until (list?.length() ?: 0)).mapNotNull { SozvGroupParticipant.from(list?.optJSONObject(it)) },
                limit = if (json.has("limit")) json.optInt("limit") else null,
                orderId = SozvGroupProtocol.text(json, "order_id"),
                transfer = SozvGroupTransfer.from(json.optJSONObject("transfer")),
            )
        }
    }
}

/**
 * A room's group call as its signaling hears it, registered in [SozvGroupCalls] under its call id
 * once the room has sent its group state: the state's holds reach the call's media, guests that left
 * are closed, guests' offers, answers and candidates come in as group signals, the host hears each
 * state ([SozvTenantCall.onGroupStateChanged]) and the call screen reads the directory and acts.
 */
internal class SozvGroupSession(
    val callId: String,
    private val roomToken: String,
    private val locale: String?,
    private val emit: (String, JSONObject) -> Unit,
    private val listener: () -> SozvCallSignalingListener?,
) {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Holds only the latest server-path callback; a second directory call replaces it, and it is
     * never cleared, so every later peers reply reaches the same callback.
     */
    @Volatile private var directoryAnswer: ((List<SozvGroupDirectorySection>) -> Unit)? = null
    @Volatile var state: SozvGroupState? = null
        private set
    /**
     * Kept from earlier frames when a state frame has no "me".
     */
    @Volatile var me: String? = null
        private set
    /**
     * Runtime ids of "g"-prefixed peers that have sent a signal, in arrival order.
     */
    private val open = LinkedHashSet<String>()

    fun onEvent(event: String, payload: JSONObject?) {
        when (event) {
            SozvGroupProtocol.EVENT_STATE -> onState(payload)
            SozvGroupProtocol.EVENT_SIGNAL -> onSignal(payload)
            // Nothing happens when the frame has no peer or runtimePeer maps it to null.
            SozvGroupProtocol.EVENT_PEER_GONE -> SozvGroupProtocol.text(payload, "peer")?.let { SozvGroupPlan.runtimePeer(it, me) }?.let {
                open.remove(it)
                listener()?.onPeerLeft(it)
            }
            // Ignored unless directory asked the server.
            SozvGroupProtocol.EVENT_PEERS -> directoryAnswer?.invoke(SozvGroupProtocol.sections(payload?.optJSONArray("sections")))
            else -> {
                // Every other event is treated as an error and shown with its "error" code.
                val code = SozvGroupProtocol.text(payload, "error")
                Log.w("SozvGroupSession", "room=$roomToken $event $code")
                main.post { NativeCallActivity.showNotice(SozvGroupText.error(code, locale), true) }
            }
        }
    }

    private fun onState(payload: JSONObject?) {
        val next = SozvGroupState.from(payload) ?: return
        me = SozvGroupProtocol.text(payload, "me") ?: me
        state = next
        SozvGroupCalls.put(this)
        // Captured once so the media, closing and snapshot steps below all use the same value.
        val mine = me
        val silenced = SozvGroupPlan.othersInCall(next, mine)
            .filter { SozvGroupPlan.silenced(next, mine, it.peer) }
            .mapNotNull { SozvGroupPlan.runtimePeer(it.peer, mine) }
            .toSet()
        listener()?.onGroupMedia(SozvGroupPlan.isHeld(next, mine), silenced)
        // Each closed guest leaves open first, so a later state will not close it again.
        SozvGroupPlan.guestsToClose(next, open).forEach {
            open.remove(it)
            listener()?.onPeerClosed(it)
        }
        // Built here from next, so the posted callback sees this state even if another frame
        // arrives first.
        val snapshot = SozvGroupStateSnapshot(
            roomToken, next.active, next.orderId, mine,
            next.participants.map { SozvGroupStateSnapshot.Participant(it.peer, it.externalUserId, it.displayName, it.kind, it.status, it.organizer, it.hold) },
            consulting = next.transfer?.mode == "consult",
        )
        main.post {
            SozvTenantCall.onGroupStateChanged?.invoke(snapshot)
            NativeCallGroupPanel.changed(callId)
        }
    }

    /** The directory's sections for [mode]: the host's [SozvTenantCall.groupDirectory], else the server's. */
    fun directory(mode: SozvGroupDirectoryMode, callback: (List<SozvGroupDirectorySection>) -> Unit) {
        val deliver: (List<SozvGroupDirectorySection>) -> Unit = { main.post { callback(SozvGroupProtocol.normalized(it)) } }
        // A host directory wins; the server is not asked and directoryAnswer stays as it was.
        SozvTenantCall.groupDirectory?.let { return it.directory(roomToken, null, mode, deliver) }
        directoryAnswer = deliver
        emit(SozvGroupProtocol.EVENT_ACTION, SozvGroupProtocol.actionPayload("peers", JSONObject().put("roomToken", roomToken).put("mode", mode.wire)))
    }

    /** Adds [item] to the call, or transfers the call to it. */
    fun act(mode: SozvGroupDirectoryMode, item: SozvGroupDirectoryItem) =
        emit(SozvGroupProtocol.EVENT_ACTION, SozvGroupProtocol.actionPayload(mode.wire, SozvGroupProtocol.target(item, state?.orderId).put("roomToken", roomToken)))

    private fun onSignal(payload: JSONObject?) {
        // Frames without a mappable sender, or arriving while there is no listener, are dropped
        // before the peer joins open.
        val peer = SozvGroupProtocol.text(payload, "from")?.let { SozvGroupPlan.runtimePeer(it, me) } ?: return
        val listener = listener() ?: return
        if (peer.startsWith("g")) open.add(peer)
        // Unknown types and descriptions or candidates that fail to parse are ignored.
        when (SozvGroupProtocol.text(payload, "type")) {
            "offer" -> SozvTenantProtocol.parseDescription(payload, SozvSessionDescription.Type.OFFER)?.let { listener.onRemoteOffer(peer, it) }
            "answer" -> SozvTenantProtocol.parseDescription(payload, SozvSessionDescription.Type.ANSWER)?.let { listener.onRemoteAnswer(peer, it) }
            "ice" -> SozvTenantProtocol.parseCandidate(payload)?.let { listener.onRemoteIce(peer, it) }
        }
    }

    fun close() = SozvGroupCalls.remove(callId, this)
}
