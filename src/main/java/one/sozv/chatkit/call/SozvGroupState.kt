package one.sozv.chatkit.call

import android.util.Log
import org.json.JSONObject

/** A group call room as the server's `external_group_state` describes it. */
internal data class SozvGroupState(
    val active: Boolean,
    val participants: List<SozvGroupParticipant>,
    /** The most participants the room takes; null leaves the plan's default. */
    val limit: Int? = null,
) {
    fun participant(peer: String?): SozvGroupParticipant? = peer?.let { p -> participants.firstOrNull { it.peer == p } }

    companion object {
        fun from(json: JSONObject?): SozvGroupState? {
            json ?: return null
            val list = json.optJSONArray("participants")
            return SozvGroupState(
                active = json.optBoolean("active", false),
                participants = (0 until (list?.length() ?: 0)).mapNotNull { SozvGroupParticipant.from(list?.optJSONObject(it)) },
                limit = if (json.has("limit")) json.optInt("limit") else null,
            )
        }
    }
}

/**
 * A room's group call as its signaling hears it, registered in [SozvGroupCalls] under its call id
 * while the group is active: the state's holds reach the call's media, guests that left are closed,
 * and guests' offers, answers and candidates come in as group signals.
 */
internal class SozvGroupSession(
    val callId: String,
    private val roomToken: String,
    private val listener: () -> SozvCallSignalingListener?,
) {
    @Volatile var state: SozvGroupState? = null
        private set
    @Volatile var me: String? = null
        private set
    private val open = LinkedHashSet<String>()

    fun onEvent(event: String, payload: JSONObject?) {
        when (event) {
            SozvGroupProtocol.EVENT_STATE -> onState(payload)
            SozvGroupProtocol.EVENT_SIGNAL -> onSignal(payload)
            SozvGroupProtocol.EVENT_PEER_GONE -> SozvGroupProtocol.text(payload, "peer")?.let { SozvGroupPlan.runtimePeer(it, me) }?.let {
                open.remove(it)
                listener()?.onPeerLeft(it)
            }
            else -> Log.w("SozvGroupSession", "room=$roomToken $event ${SozvGroupProtocol.text(payload, "error")}")
        }
    }

    private fun onState(payload: JSONObject?) {
        val next = SozvGroupState.from(payload) ?: return
        me = SozvGroupProtocol.text(payload, "me") ?: me
        state = next
        if (next.active) SozvGroupCalls.put(this) else SozvGroupCalls.remove(callId, this)
        val mine = me
        val silenced = SozvGroupPlan.othersInCall(next, mine)
            .filter { SozvGroupPlan.silenced(next, mine, it.peer) }
            .mapNotNull { SozvGroupPlan.runtimePeer(it.peer, mine) }
            .toSet()
        listener()?.onGroupMedia(SozvGroupPlan.isHeld(next, mine), silenced)
        SozvGroupPlan.guestsToClose(next, open).forEach {
            open.remove(it)
            listener()?.onPeerClosed(it)
        }
    }

    private fun onSignal(payload: JSONObject?) {
        val peer = SozvGroupProtocol.text(payload, "from")?.let { SozvGroupPlan.runtimePeer(it, me) } ?: return
        val listener = listener() ?: return
        if (peer.startsWith("g")) open.add(peer)
        when (SozvGroupProtocol.text(payload, "type")) {
            "offer" -> SozvTenantProtocol.parseDescription(payload, SozvSessionDescription.Type.OFFER)?.let { listener.onRemoteOffer(peer, it) }
            "answer" -> SozvTenantProtocol.parseDescription(payload, SozvSessionDescription.Type.ANSWER)?.let { listener.onRemoteAnswer(peer, it) }
            "ice" -> SozvTenantProtocol.parseCandidate(payload)?.let { listener.onRemoteIce(peer, it) }
        }
    }

    fun close() = SozvGroupCalls.remove(callId, this)
}
