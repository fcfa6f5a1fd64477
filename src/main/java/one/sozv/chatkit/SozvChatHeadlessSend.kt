package one.sozv.chatkit

import java.net.URI
import org.json.JSONObject

/**
 * Pure configuration/payload layer for the headless visitor-message send: request validation,
 * socket url check, join/send payloads and ack/error parsing. Has no Android graphics dependency.
 */
internal object SozvChatHeadlessSend {
    /** join-room ack timeout. */
    const val JOIN_TIMEOUT_MS: Long = 15_000L

    /** send-message ack timeout. */
    const val ACK_TIMEOUT_MS: Long = 30_000L

    /**
     * Direct-chat scope validation — returns the error to fail the send with, or `null` when OK.
     * Group chats are rejected, as are blank text and a missing/malformed socket url.
     */
    fun validate(args: SozvChatArgs, text: String): SozvChatSendError? {
        // A null groupId counts as 0. Any positive group id rejects the send even when chatKind is
        // not "group".
        if (args.chatKind == "group" || (args.groupId ?: 0L) > 0L) return SozvChatSendError(SozvChatSendError.GROUP_NOT_SUPPORTED)
        if (text.isBlank()) return SozvChatSendError(SozvChatSendError.CONTENT_REQUIRED)
        // The checks run in order, so the first failing rule supplies the error code.
        if (socketUrl(args) == null) return SozvChatSendError(SozvChatSendError.INVALID_SOCKET_URL)
        return null
    }

    /** The socket.io endpoint, or null when the configured url is absent/malformed. */
    fun socketUrl(args: SozvChatArgs): String? {
        val raw = args.socketUrl.trim()
        if (raw.isEmpty()) return null
        // A malformed string makes URI throw, and that is reported as an unusable url.
        val uri = try { URI(raw) } catch (e: Throwable) { return null }
        val scheme = uri.scheme
        // A string without "//" such as "localhost:3000" parses with scheme "localhost" and no
        // host, so it is rejected.
        if (scheme.isNullOrBlank() || uri.host.isNullOrBlank()) return null
        // The trimmed input is returned as written, not a normalised form of the URI.
        return raw
    }

    /** Compat definition — a compat chat is identified by both room & participant tokens being
     *  present. A direct chat is the absence of those tokens. */
    fun isCompat(args: SozvChatArgs): Boolean =
        !args.roomToken.isNullOrBlank() && !args.participantToken.isNullOrBlank()

    /**
     * join-room payload with `limit: 1`. Compat = token scope only, no `userId`/`contactUserId`;
     * direct = `userId` + `contactUserId`.
     */
    fun joinPayload(args: SozvChatArgs): JSONObject =
        if (isCompat(args)) {
            JSONObject()
                .put("roomToken", args.roomToken)
                .put("participantToken", args.participantToken)
                .put("limit", 1)
        } else {
            JSONObject()
                .put("userId", args.currentUserId)
                .put("contactUserId", args.contactUserId)
                .put("limit", 1)
        }

    /** send-message payload — `content` + `metadata.client_message_id`; compat additionally carries
     *  the room & participant tokens. */
    fun sendPayload(args: SozvChatArgs, text: String, clientMessageId: String): JSONObject {
        // The user ids are always sent. Compat mode adds the tokens next to them rather than
        // replacing them.
        val body = JSONObject()
            .put("userId", args.currentUserId)
            .put("contactUserId", args.contactUserId)
            .put("content", text.trim())
            .put("metadata", JSONObject().put("client_message_id", clientMessageId))
        if (isCompat(args)) {
            body.put("roomToken", args.roomToken).put("participantToken", args.participantToken)
        }
        return body
    }

    /**
     * Parse the send-message ack → (result, error). Reads the first element of [response];
     * null/non-object → `send_timeout`; ok==false → the server's error code and message.
     */
    fun parseAck(
        response: Array<out Any?>?,
        clientMessageId: String
    ): Pair<SozvChatSendResult?, SozvChatSendError?> {
        // A missing array, an empty array, or a first element that is not an object are all
        // reported as a timeout.
        val payload = response?.firstOrNull() as? JSONObject
            ?: return null to SozvChatSendError(SozvChatSendError.SEND_TIMEOUT)
        // An ack without an "ok" field counts as a failure.
        if (!payload.optBoolean("ok", false)) {
            return null to SozvChatSendError(
                code = payload.optString("error").trim().takeIf { it.isNotEmpty() && it != "null" }
                    ?: "direct_chat_send_failed",
                message = payload.optString("message").takeIf { it.isNotBlank() && it != "null" }
            )
        }
        // The id may come as a number or a numeric string. Anything else, or a missing message
        // object, yields a null messageId while still counting as success.
        val id = when (val raw = payload.optJSONObject("message")?.opt("id")) {
            is Number -> raw.toLong()
            is String -> raw.trim().toLongOrNull()
            else -> null
        }
        return SozvChatSendResult(
            clientMessageId = clientMessageId,
            messageId = id,
            duplicate = payload.optBoolean("duplicate", false)
        ) to null
    }

    /** Error code taken from the `error` or else the `code` field of [payload], or [fallback]. */
    fun errorCode(payload: Any?, fallback: String): String {
        val json = payload as? JSONObject
        // "error" takes precedence over "code". A blank or null value in either falls through to
        // the next choice.
        return json?.optString("error")?.trim()?.takeIf { it.isNotEmpty() && it != "null" }
            ?: json?.optString("code")?.trim()?.takeIf { it.isNotEmpty() && it != "null" }
            ?: fallback
    }
}
