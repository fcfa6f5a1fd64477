package one.sozv.chatkit

import org.json.JSONObject

/**
 * Правила типа цели переписки.
 */
object SozvChatTargetRules {

    @JvmStatic
    fun isParkChatRow(row: JSONObject?): Boolean =
        row?.optJSONObject("parkChat") != null

    @JvmStatic
    fun isTenantRoom(roomToken: String?, participantToken: String?): Boolean =
        !participantToken.isNullOrBlank()

    /**
     * При пустом chatId звонок разрешён, если тип не задан или `direct`;
     * иначе тип не должен быть `group`, а chatId должен начинаться с `direct_`.
     */
    @JvmStatic
    fun allowsSozvCall(
        chatId: String?,
        chatKind: String?,
        contactUserId: Long,
        roomToken: String?,
        participantToken: String?,
    ): Boolean {
        if (contactUserId <= 0) return false
        // Tenant rooms never allow calls.
        if (isTenantRoom(roomToken, participantToken)) return false
        val id = chatId?.trim().orEmpty()
        if (id.isEmpty()) return chatKind.isNullOrBlank() || chatKind == "direct"
        if (chatKind == "group") return false
        // Any kind other than group still needs the prefix: "direct_12" with no kind gives true,
        // "room_12" gives false.
        return id.startsWith("direct_")
    }
}
