package one.sozv.chatkit.call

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

/** A live group call's session, registered in [SozvGroupCalls] under its call id. */
internal class SozvGroupSession(val callId: String)
