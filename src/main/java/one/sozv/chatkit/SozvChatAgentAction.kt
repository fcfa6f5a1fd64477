package one.sozv.chatkit

import org.json.JSONObject

/** Действие подсказки ИИ-агента (см. [SozvChatAgentSuggestion]). */
class SozvChatAgentAction private constructor(
    val type: String,
    val id: String?,
    val payload: JSONObject?,
) {
    val isSend: Boolean get() = type == TYPE_SEND
    val isHandoff: Boolean get() = type == TYPE_HANDOFF
    val isHost: Boolean get() = type == TYPE_HOST

    fun toJson(): JSONObject = JSONObject().apply {
        put("type", type)
        id?.let { put("id", it) }
        payload?.let { put("payload", it) }
    }

    companion object {
        const val TYPE_SEND = "send"
        const val TYPE_HANDOFF = "handoff"
        const val TYPE_HOST = "host"

        /** Действие типа `send`. */
        @JvmStatic
        fun send(): SozvChatAgentAction = SozvChatAgentAction(TYPE_SEND, null, null)

        /** Действие типа `handoff`. */
        @JvmStatic
        fun handoff(): SozvChatAgentAction = SozvChatAgentAction(TYPE_HANDOFF, null, null)

        /**
         * Команда на стороне хоста.
         *
         * @param id идентификатор команды для хоста.
         * @param payload произвольный JSON для хоста.
         */
        @JvmStatic
        fun host(id: String, payload: JSONObject?): SozvChatAgentAction =
            SozvChatAgentAction(TYPE_HOST, id.trim(), payload)

        /** Восстановление действия из JSON; неизвестный/отсутствующий type — как `send`. */
        @JvmStatic
        fun fromJson(json: JSONObject?): SozvChatAgentAction? {
            json ?: return null
            // Matching ignores case, so "HOST" and "host" both give a host action.
            return when (json.text("type")?.lowercase()) {
                TYPE_HANDOFF -> handoff()
                TYPE_HOST -> {
                    // A host action without an id falls back to send, so a built host action
                    // always has an id.
                    val actionId = json.text("id") ?: return send()
                    host(actionId, json.optJSONObject("payload"))
                }
                else -> send()
            }
        }
    }
}
