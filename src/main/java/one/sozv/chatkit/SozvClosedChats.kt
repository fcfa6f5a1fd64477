package one.sozv.chatkit

import org.json.JSONObject

// Chat ids and room tokens known to be closed since this process started.
// In-memory only.
internal object SozvClosedChats {
    private val closed = HashSet<String>()

    @Synchronized
    fun remember(chatId: String) {
        // Ids are stored trimmed, and blank ids are ignored.
        val id = chatId.trim()
        if (id.isNotEmpty()) closed.add(id)
    }

    @Synchronized
    fun isClosed(chatId: String, roomToken: String?): Boolean {
        // Chat ids and room tokens share one set, so either can match.
        if (closed.contains(chatId.trim())) return true
        val token = roomToken?.trim()
        return !token.isNullOrEmpty() && closed.contains(token)
    }

    // For a closed history payload: the non-empty `roomStatus`, or "room_closed"
    // when it is missing; null when the payload is absent or not closed.
    fun closedReason(historyPayload: JSONObject?): String? {
        if (historyPayload?.optBoolean("closed", false) != true) return null
        // A JSON null can read back as the text "null", so that counts as missing.
        val status = historyPayload.optString("roomStatus").trim().takeIf { it.isNotEmpty() && it != "null" }
        return status ?: "room_closed"
    }

    @Synchronized
    internal fun clear() = closed.clear()
}
