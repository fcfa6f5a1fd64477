/*
 * Describes one call participant parsed from a JSON object, with a default for every missing field
 * except peer, which is required. isActive and name are derived from the parsed status and
 * identity fields.
 */
package one.sozv.chatkit.call

import org.json.JSONObject

data class SozvGroupParticipant(
    val id: Int,
    val peer: String,
    val role: String,
    val externalUserId: String,
    val displayName: String?,
    val kind: String?,
    val status: String,
    val organizer: Boolean,
    val transfer: Boolean,
    val transferMode: String?,
    val hold: Boolean,
    val endReason: String?,
) {
    /**
     * Because from turns a missing status into "joined", such participants count as active.
     */
    val isActive: Boolean
        get() = status == "joined" || status == "invited"

    /**
     * Uses externalUserId when displayName is null or blank, and from fills externalUserId with
     * peer when it is absent.
     */
    val name: String
        get() = displayName?.takeIf(String::isNotBlank) ?: externalUserId

    companion object {
        fun from(json: JSONObject?): SozvGroupParticipant? {
            json ?: return null
            // Without a peer there is no participant, so null is returned.
            val peer = SozvGroupProtocol.text(json, "peer") ?: return null
            val id = json.optInt("id", 0)
            // Peers starting with "g" are guests when no role is given
            val role = SozvGroupProtocol.text(json, "role") ?: if (peer.startsWith("g")) "guest" else peer
            val externalUserId = SozvGroupProtocol.text(json, "external_user_id") ?: peer
            val displayName = SozvGroupProtocol.text(json, "display_name")
            val kind = SozvGroupProtocol.text(json, "kind")
            val status = SozvGroupProtocol.text(json, "status") ?: "joined"
            val organizer = json.optBoolean("organizer", false)
            val transfer = json.optBoolean("transfer", false)
            val transferMode = SozvGroupProtocol.text(json, "transfer_mode")
            val hold = json.optBoolean("hold", false)
            val endReason = SozvGroupProtocol.text(json, "end_reason")
            return SozvGroupParticipant(
                id = id,
                peer = peer,
                role = role,
                externalUserId = externalUserId,
                displayName = displayName,
                kind = kind,
                status = status,
                organizer = organizer,
                transfer = transfer,
                transferMode = transferMode,
                hold = hold,
                endReason = endReason,
            )
        }
    }
}
