package one.sozv.chatkit

import kotlin.jvm.JvmStatic
import org.json.JSONObject

/**
 * Un snippet estructurado que el agente adjuntó a un mensaje del chat.
 *
 * [snippet] es el [SozvSnippet] parseado a partir de [snippetJson], que se conserva tal cual.
 */
class SozvAgentSnippetEvent private constructor(
    /** Id del agente dueño del chat donde apareció el snippet. */
    val agentId: String,
    /** Id numérico del mensaje que adjuntó el snippet; `null` si no es numérico. */
    val messageId: Long?,
    /** Id del mensaje tal como llegó en el payload. */
    val messageKey: String,
    /** Id estable cuando el agente lo marcó; `null` si no llegó. */
    val snippetId: String?,
    /** JSON crudo del snippet como lo emitió el agente. */
    val snippetJson: JSONObject,
    /** El snippet parseado. */
    val snippet: SozvSnippet,
    /** `true` si el payload lo marcó como en vivo. */
    val isLive: Boolean,
    /** `true` si el payload indica una llamada en curso. */
    val isCallActive: Boolean,
    /** Token de la sala de video si el snippet trae uno; `null` si no. */
    val roomToken: String?,
) {
    companion object {
        /**
         * When the payload has an "action" key, its value must match this.
         */
        const val ACTION = "agent_snippet"

        /**
         * Arma el evento desde un payload; `null` si la acción es otra, o si faltan el snippet o el
         * id del mensaje, o si el snippet no se puede parsear.
         */
        @JvmStatic
        fun fromPayload(payload: JSONObject?): SozvAgentSnippetEvent? {
            if (payload == null) return null
            // A payload with no "action" key is still accepted; only a different action rejects
            // it.
            if (payload.has("action") && payload.optString("action") != ACTION) return null
            val snippetJson = payload.optJSONObject("snippet") ?: return null
            // An unparseable snippet drops the whole event.
            val snippet = SozvSnippet.parse(snippetJson) ?: return null
            // messageId may come as a number or a string, and toString handles both. An empty
            // value or the text "null" rejects the payload. For "abc", messageKey keeps "abc" and
            // messageId is null.
            val messageId = payload.opt("messageId")?.toString()
                ?.takeIf { it.isNotEmpty() && it != "null" }
                ?: return null
            // A missing agentId becomes an empty string. A missing or empty roomToken becomes
            // null.
            return SozvAgentSnippetEvent(
                agentId = payload.optString("agentId", ""),
                messageId = messageId.toLongOrNull(),
                messageKey = messageId,
                snippetId = payload.optString("snippetId", "").takeIf { it.isNotEmpty() && it != "null" },
                snippetJson = snippetJson,
                snippet = snippet,
                isLive = payload.optBoolean("live", false),
                isCallActive = payload.optBoolean("callActive", false),
                roomToken = payload.optString("roomToken", "").takeIf { it.isNotEmpty() },
            )
        }
    }
}
