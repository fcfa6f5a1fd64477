/*
 * Parses a group call invitation from webhook JSON and renders its status and context lines in one
 * of two languages, picked by SozvGroupText.ru(locale). fromWebhook returns null when nothing
 * identifies the invite, so the renderers never receive an empty one.
 */
package one.sozv.chatkit.call

import org.json.JSONObject

data class SozvGroupInvite @JvmOverloads constructor(
    val by: String?,
    val with: List<String> = emptyList(),
    val orderId: String? = null,
    val transfer: Boolean = false,
) {
    fun statusText(locale: String?): String = if (transfer) {
        if (SozvGroupText.ru(locale)) "\u043F\u0435\u0440\u0435\u0432\u043E\u0434\u0438\u0442 \u0432\u0430\u043C \u0437\u0432\u043E\u043D\u043E\u043A" else "is transferring a call to you"
    } else {
        if (SozvGroupText.ru(locale)) "\u043F\u0440\u0438\u0433\u043B\u0430\u0448\u0430\u0435\u0442 \u0432 \u0440\u0430\u0437\u0433\u043E\u0432\u043E\u0440" else "invites you to a call"
    }

    /**
     * Joins the non-empty parts with a middle dot. For example, with = [x, y] and orderId = 42
     * gives "With x, y · order #42". A blank order id is skipped, and null is returned when no
     * part remains.
     */
    fun contextText(locale: String?): String? {
        val ru = SozvGroupText.ru(locale)
        return buildList {
            if (with.isNotEmpty()) {
                val prefix = if (ru) "\u0421 " else "With "
                add(prefix + with.joinToString(", "))
            }
            orderId?.takeIf(String::isNotBlank)?.let { id ->
                add(if (ru) "\u0437\u0430\u043A\u0430\u0437 \u2116$id" else "order #$id")
            }
        }.takeIf(List<String>::isNotEmpty)?.joinToString(" \u00b7 ")
    }

    companion object {
        @JvmStatic
        fun fromWebhook(payload: JSONObject?): SozvGroupInvite? {
            payload ?: return null
            val actor = payload.optJSONObject("invited_by")
            // The inviter name falls back from "by" to invited_by's display_name, then to its
            // external_user_id.
            val by = SozvGroupProtocol.text(payload, "by")
                ?: SozvGroupProtocol.text(actor, "display_name")
                ?: SozvGroupProtocol.text(actor, "external_user_id")
            val with = SozvGroupProtocol.strings(payload.optJSONArray("with"))
            val orderId = SozvGroupProtocol.text(payload, "order_id")
                ?: SozvGroupProtocol.text(payload.optJSONObject("context"), "order_id")
            // A transfer flag on its own is not enough to keep the invite.
            if (by == null && with.isEmpty() && orderId == null) return null
            return SozvGroupInvite(by, with, orderId, transfer = payload.optBoolean("transfer", false))
        }
    }
}
