package one.sozv.chatkit.call

import one.sozv.chatkit.SozvChatAgent
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Tenant Socket.IO wire protocol: event names, payload builders and event parsing,
 * with no platform types.
 */
object SozvTenantProtocol {

    /**
     * Outgoing events emitted by this client.
     */
    const val EVENT_AGENT_CALL_START = "agent_call_start"
    const val EVENT_AGENT_CALL_PREPARE = "agent_call_prepare"
    const val EVENT_AGENT_CALL_HOLD = "agent_call_hold"
    const val EVENT_AGENT_ACTION = "agent_action"
    const val EVENT_AGENT_ATTACH = "agent_attach"
    const val EVENT_AGENT_VOICE_STATE = "agent_voice_state"
    const val EVENT_CHAT_SEND = "direct_chat_send"
    const val EVENT_JOIN_ROOM = "external_join_room"
    const val EVENT_LEAVE_ROOM = "external_leave_room"
    const val EVENT_OFFER = "external_webrtc_offer"
    const val EVENT_ANSWER = "external_webrtc_answer"
    const val EVENT_ICE = "external_webrtc_ice"
    const val EVENT_CALL_FINISH = "external_call_finish"
    const val EVENT_MEDIA_STATE = "external_media_state"
    const val EVENT_PEER_MEDIA_STATE = "external_peer_media_state"

    /**
     * Incoming events from the server. Each must also be listed in INCOMING_EVENTS, or no handler
     * is registered for it.
     */
    const val EVENT_JOIN_SUCCESS = "external_join_success"
    const val EVENT_PEER_READY = "external_peer_ready"
    const val EVENT_ROOM_STATUS = "external_room_status"
    const val EVENT_ROOM_ENDED = "external_room_ended"
    const val EVENT_ERROR = "external_error"
    const val EVENT_CHAT_MESSAGE = "external_chat_message"
    const val EVENT_ANSWERED_ELSEWHERE = "external_call_answered_elsewhere"
    const val ANSWERED_ELSEWHERE_REASON = "answered_elsewhere"

    /**
     * Incoming event; subscribed through INCOMING_EVENTS like the rest.
     */
    const val EVENT_AGENT_CALL_STATE = "agent_call_state"

    /** Per-process client id: "android-" followed by 16 hex characters of a random UUID. */
    val CLIENT_ID: String = "android-" + UUID.randomUUID().toString().replace("-", "").take(16)
    const val LOCAL_PEER_ID = "local"
    const val USER_AGENT = "SozvChatKit-Android"

    /**
     * The transport registers a handler for exactly these names, so an event left out here never
     * reaches the callbacks. Group and desk-transfer events are appended, so one socket carries
     * all three protocols.
     */
    val INCOMING_EVENTS: List<String> = listOf(
        EVENT_JOIN_SUCCESS,
        EVENT_PEER_READY,
        EVENT_OFFER,
        EVENT_ANSWER,
        EVENT_ICE,
        EVENT_ROOM_STATUS,
        EVENT_ROOM_ENDED,
        EVENT_ERROR,
        EVENT_CHAT_MESSAGE,
        EVENT_ANSWERED_ELSEWHERE,
        EVENT_PEER_MEDIA_STATE,
        SozvAgentCallHistory.EVENT_HISTORY,
        SozvAgentCallHistory.EVENT_MESSAGE,
        EVENT_AGENT_CALL_STATE,
        EVENT_AGENT_VOICE_STATE,
    ) + SozvGroupProtocol.INCOMING_EVENTS + SozvDeskTransferProtocol.INCOMING_EVENTS

    /**
     * Only these codes make isFatalError true; every other external_error code leaves the call
     * running.
     */
    private val FATAL_ERRORS = setOf(
        "invalid_participant_token",
        "join_failed",
        "room_token_and_token_required",
    )

    /** `{ roomToken, participantToken }`, the base of every agent payload. */
    fun agentPayload(args: SozvTenantCallArgs): JSONObject = JSONObject()
        .put("roomToken", args.roomToken)
        .put("participantToken", args.participantToken)

    /**
     * `{ roomToken, participantToken, ui, offer, join }` for `agent_call_start`.
     * [offer] is the optional already-built caller offer; `offer` and `join` are only
     * sent for a non-blank offer of type OFFER.
     */
    fun agentStartPayload(
        args: SozvTenantCallArgs,
        ui: String?,
        offer: SozvSessionDescription? = null,
    ): JSONObject {
        val payload = agentPayload(args)
        // A null, empty or whitespace-only ui is left out, and a non-blank value is sent trimmed.
        ui?.trim()?.takeIf { it.isNotEmpty() }?.let { payload.put("ui", it) }
        // An answer, or an offer with blank SDP, sends neither offer nor join, so the payload
        // stays the plain agent payload.
        if (offer != null && offer.type == SozvSessionDescription.Type.OFFER && offer.sdp.isNotBlank()) {
            payload.put("offer", JSONObject().put("type", offer.type.wire).put("sdp", offer.sdp))
            // Carries the same label, userAgent and clientId as joinPayload, but never the
            // transfer id.
            payload.put(
                "join",
                JSONObject()
                    .put("label", args.contactName)
                    .put("userAgent", USER_AGENT)
                    .put("clientId", CLIENT_ID),
            )
        }
        return payload
    }

    /** Whether the acknowledgement's `join` field reads "accepted" (case-insensitive). */
    fun joinAccepted(ack: JSONObject?): Boolean =
        text(ack, "join")?.trim()?.lowercase(Locale.ROOT) == "accepted"

    /**
     * `{ roomToken, participantToken, agentId, locale, context }` for `agent_attach`.
     * `agentId`, `locale` and `context` are omitted when not available.
     */
    fun attachPayload(args: SozvTenantCallArgs, context: JSONObject? = null): JSONObject {
        val obj = agentPayload(args)
        // agentId is sent only when the args carry an agent.
        args.agent?.let { agent: SozvChatAgent -> obj.put("agentId", agent.id) }
        // Normalises "de-DE" -> "de"; omitted when no locale is supplied.
        args.locale?.trim()?.lowercase(Locale.ROOT)?.take(2)?.takeIf { it.isNotEmpty() }
            ?.let { obj.put("locale", it) }
        context?.let { obj.put("context", it) }
        return obj
    }

    /**
     * The message key for a refused agent call. Maps `agent_not_active` and
     * `agent_call_busy` to dedicated keys; anything else gets the generic key.
     */
    fun agentRefusalKey(error: String?): String = when (error) {
        "agent_not_active" -> "call_refused_human"
        "agent_call_busy" -> "call_refused_busy"
        else -> "call_refused"
    }

    /** The error carried by a failed acknowledgement, or null when there is none or it is ok. */
    fun agentCallError(ack: JSONObject?): String? {
        // A missing acknowledgement, such as the null from a transport without acks, counts as no
        // error rather than a failure.
        if (ack == null) return null
        // A missing or non-boolean ok reads as false, so only an explicit true clears the error.
        if (ack.optBoolean("ok", false)) return null
        // A failed acknowledgement with no error text still yields a non-null code, which
        // agentRefusalKey maps to the generic key.
        return text(ack, "error") ?: "agent_call_failed"
    }

    /** `true` when the hangup reason came from the local side. */
    fun isUserHangup(reason: String): Boolean = reason.startsWith("local-")

    /** `{ reason: "manual_leave", client_reason }` for `external_call_finish`. */
    @Throws(JSONException::class)
    fun finishPayload(reason: String): JSONObject =
        JSONObject().put("reason", "manual_leave").put("client_reason", reason)

    /** The ICE server endpoint under [apiBaseUrl], ignoring trailing slashes. */
    fun iceUrl(apiBaseUrl: String): String = apiBaseUrl.trimEnd('/') + "/api/webrtc/ice"

    /**
     * `{ roomToken, participantToken, label, userAgent, clientId }` for `external_join_room`,
     * plus `transfer` when the args carry a transfer id.
     */
    fun joinPayload(args: SozvTenantCallArgs): JSONObject = JSONObject()
        .put("roomToken", args.roomToken)
        .put("participantToken", args.participantToken)
        .put("label", args.contactName)
        .put("userAgent", USER_AGENT)
        .put("clientId", CLIENT_ID)
        .also { obj -> args.transferId?.let { obj.put("transfer", it) } }

    /** `{ roomToken, microphone }` for `external_media_state`. */
    fun mediaStatePayload(roomToken: String, microphone: Boolean): JSONObject =
        JSONObject().put("roomToken", roomToken).put("microphone", microphone)

    /**
     * Whether the microphone can be used: false when unavailable, true when ok,
     * null (unknown) when permission is granted but the state is otherwise undecided.
     */
    fun microphoneAvailable(state: SozvLocalMediaState): Boolean? = when (state.audioState) {
        "unavailable" -> false
        "ok" -> true
        else -> if (state.micPermission == "granted") null else false
    }

    fun mediaStateLogLine(microphone: Boolean, camera: Boolean, muted: Boolean): String =
        "media state microphone=$microphone camera=$camera muted=$muted"

    /** The peer's `microphone` flag, null when absent or not a boolean. */
    fun peerMicrophone(payload: JSONObject?): Boolean? = payload?.opt("microphone") as? Boolean

    /** Whether the server asks this side to offer; only the caller does. */
    fun shouldOffer(payload: JSONObject?, args: SozvTenantCallArgs): Boolean =
        payload?.optBoolean("shouldOffer", false) == true && args.isCaller

    /** `{ roomToken, sdp: { type, sdp } }`. */
    fun descriptionPayload(roomToken: String, description: SozvSessionDescription): JSONObject =
        JSONObject().put("roomToken", roomToken).put(
            "sdp",
            JSONObject().put("type", description.type.wire).put("sdp", description.sdp),
        )

    /** `{ roomToken, candidate: { candidate, sdpMid, sdpMLineIndex } }`. */
    fun icePayload(roomToken: String, candidate: SozvIceCandidate): JSONObject =
        JSONObject()
            .put("roomToken", roomToken)
            .put(
                "candidate",
                JSONObject()
                    .put("candidate", candidate.candidate)
                    .put("sdpMid", candidate.sdpMid.orEmpty())
                    .put("sdpMLineIndex", candidate.sdpMLineIndex),
            )

    /** Parse an offer/answer payload, null when the SDP body is absent or blank. */
    fun parseDescription(payload: JSONObject?, type: SozvSessionDescription.Type): SozvSessionDescription? {
        val source = payload ?: return null
        // The SDP may arrive nested as { type, sdp } or as a bare string. Both forms reject blank
        // text, and any other shape gives null.
        val sdp = when (val raw = source.opt("sdp")) {
            is JSONObject -> text(raw, "sdp")
            is String -> raw.takeIf { it.isNotBlank() }
            else -> null
        } ?: return null
        return SozvSessionDescription(type, sdp)
    }

    /** Parse an ICE payload; null when the candidate body is missing. */
    fun parseCandidate(payload: JSONObject?): SozvIceCandidate? {
        val source = payload ?: return null
        // A candidate sent as anything but an object, a bare string for example, is dropped.
        val candidate = source.optJSONObject("candidate") ?: return null
        // A missing sdpMLineIndex becomes 0 and a missing sdpMid stays null. icePayload sends a
        // null sdpMid as an empty string.
        return SozvIceCandidate(
            candidate = text(candidate, "candidate") ?: return null,
            sdpMid = text(candidate, "sdpMid"),
            sdpMLineIndex = candidate.optInt("sdpMLineIndex", 0),
        )
    }

    /** The `iceServers` list, skipping entries without any non-blank `urls`/`url`. */
    fun parseIceServers(json: JSONObject): List<SozvIceServer> {
        val servers = json.optJSONArray("iceServers") ?: return emptyList()
        val result = ArrayList<SozvIceServer>(servers.length())
        for (index in 0 until servers.length()) {
            val server = servers.optJSONObject(index) ?: continue
            // When urls is present, url is never consulted, even if urls turns out unusable. For
            // example, urls: 5 with a valid url still skips the entry.
            val urls = server.opt("urls") ?: server.opt("url")
            // The trailing filter also drops a blank single-string value, which the array branch
            // already filters.
            val rawUrls = when (urls) {
                is String -> listOf(urls)
                is JSONArray -> (0 until urls.length()).map { urls.optString(it) }.filter { it.isNotBlank() }
                else -> emptyList()
            }.filter { it.isNotBlank() }
            // A server with no usable URL is skipped instead of failing the whole list.
            if (rawUrls.isEmpty()) continue
            result.add(SozvIceServer(rawUrls, text(server, "username"), text(server, "credential")))
        }
        return result
    }

    /** A room status to a coarse call state, null for a terminal `ended`. */
    fun roomStatus(raw: String?): SozvCallStatus? = when (raw?.trim()?.lowercase(Locale.ROOT)) {
        "waiting", "pending", "ringing" -> SozvCallStatus.WAITING_PEER
        "connected" -> SozvCallStatus.ACCEPTED
        "ended" -> null
        else -> SozvCallStatus.OTHER
    }

    /** A server end reason to a coarse cause. */
    fun endReason(raw: String?): SozvCallEndReason = when (raw?.trim()?.lowercase(Locale.ROOT)) {
        "no_answer", "missed" -> SozvCallEndReason.MISSED
        "rejected", "declined" -> SozvCallEndReason.REJECTED
        "expired" -> SozvCallEndReason.EXPIRED
        "forbidden" -> SozvCallEndReason.FORBIDDEN
        else -> SozvCallEndReason.ENDED
    }

    /** A server `external_error` code that ends the call. */
    fun isFatalError(code: String): Boolean = code in FATAL_ERRORS

    /** Extract a non-blank text value, converting non-string values to their string form. */
    fun text(json: JSONObject?, key: String): String? {
        // A missing key and an explicit JSON null both give null.
        if (json == null || !json.has(key) || json.isNull(key)) return null
        val raw = json.opt(key) ?: return null
        // Non-string values use their string form, so 42 becomes "42" and true becomes "true".
        // Blank text gives null.
        return raw.toString().takeIf { it.isNotBlank() }
    }
}
