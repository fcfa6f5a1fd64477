/*
 * Defines the socket event names and JSON request shapes for desk transfers, and turns
 * acknowledgements and incoming events into target and transfer-state objects. Every string field
 * is read through text, so missing, JSON-null and blank values all come out as null.
 */
package one.sozv.chatkit.call

import org.json.JSONArray
import org.json.JSONObject

internal object SozvDeskTransferProtocol {
    const val EVENT_ACTION = "external_desk_transfer"
    const val EVENT_STATE = "external_desk_transfer_state"
    const val EVENT_TRANSFERRED = "external_call_transferred"

    const val TRANSFERRED_REASON = "transferred"

    val INCOMING_EVENTS = listOf(EVENT_STATE, EVENT_TRANSFERRED)

    fun payload(roomToken: String, action: String): JSONObject =
        JSONObject().put("roomToken", roomToken).put("action", action)

    fun startPayload(roomToken: String, targetId: String): JSONObject =
        payload(roomToken, "start").put("target", targetId)

    fun cancelPayload(roomToken: String, transferId: String): JSONObject =
        payload(roomToken, "cancel").put("transfer_id", transferId)

    /** Error code of an acknowledgement, or `null` when it succeeded. */
    fun error(ack: JSONObject?): String? = when {
        // A null ack means no reply came, and the session passes null on both a failed emit and a
        // timeout.
        ack == null -> "timeout"
        ack.optBoolean("success", false) -> null
        else -> text(ack, "error") ?: "desk_transfer_failed"
    }

    fun targets(array: JSONArray?): List<SozvDeskTransferTarget> {
        if (array == null) return emptyList()
        // Entries that are not objects or have no id are dropped, so the list may be shorter than
        // the array.
        return (0 until array.length()).mapNotNull { i ->
            val json = array.optJSONObject(i) ?: return@mapNotNull null
            val id = text(json, "id") ?: return@mapNotNull null
            // A missing kind is taken from the id prefix, e.g. "phone:12" gives "phone"; an id
            // with no colon is used whole.
            val kind = text(json, "kind") ?: id.substringBefore(':')
            SozvDeskTransferTarget(
                id = id,
                kind = kind,
                label = text(json, "label") ?: kind,
                online = (json.opt("online") as? Boolean),
                platform = text(json, "platform"),
            )
        }
    }

    fun transfer(json: JSONObject?): SozvDeskTransferState? {
        if (json == null) return null
        val id = text(json, "id") ?: return null
        val to = json.optJSONObject("target")
        return SozvDeskTransferState(
            id = id,
            status = text(json, "status") ?: "ringing",
            pull = json.optBoolean("pull", false),
            targetId = text(to, "id"),
            targetKind = text(to, "kind"),
            targetLabel = text(to, "label") ?: text(to, "kind").orEmpty(),
            fromChannel = text(json.optJSONObject("from"), "channel"),
            timeoutMs = if (json.has("timeout_ms")) json.optLong("timeout_ms") else null,
        )
    }

    fun transferredLabel(payload: JSONObject?, locale: String?): String? {
        val to = payload?.optJSONObject("to") ?: return null
        // The label wins, and otherwise the kind's localized name is used; the result is null only
        // when there is no "to" object.
        return text(to, "label") ?: SozvDeskTransferText.kind(text(to, "kind"), locale)
    }

    fun text(json: JSONObject?, key: String): String? {
        if (json == null || !json.has(key) || json.isNull(key)) return null
        // Non-string values are stringified, e.g. the number 42 becomes "42".
        return json.opt(key)?.toString()?.trim()?.takeIf { it.isNotEmpty() }
    }
}
