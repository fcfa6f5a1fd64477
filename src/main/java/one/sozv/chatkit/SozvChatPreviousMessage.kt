/*
 * Models one earlier chat message and converts it to and from org.json objects. fromJson trims the
 * text and rejects a message whose text is missing, null or blank. It turns other blank strings
 * into null. listFromJson keeps only the elements that parse, so its list can be shorter than the
 * array. toJson and listToJson always write every key, using JSONObject.NULL for absent values.
 */
package one.sozv.chatkit

import org.json.JSONArray
import org.json.JSONObject

/** Предыдущее сообщение переписки. */
data class SozvChatPreviousMessage(
    val id: String,
    val text: String,
    val senderName: String? = null,
    val isMine: Boolean = false,
    val createdAt: String? = null,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("text", text)
        .put("senderName", senderName ?: JSONObject.NULL)
        .put("isMine", isMine)
        .put("createdAt", createdAt ?: JSONObject.NULL)

    companion object {
        @JvmStatic
        fun fromJson(json: JSONObject?): SozvChatPreviousMessage? {
            json ?: return null
            val text = json.optString("text").takeIf { !json.isNull("text") }?.trim().orEmpty()
            if (text.isEmpty()) return null
            return SozvChatPreviousMessage(
                id = json.optNonBlank("id").orEmpty(),
                text = text,
                senderName = json.optNonBlank("senderName"),
                isMine = json.optBoolean("isMine", false),
                createdAt = json.optNonBlank("createdAt"),
            )
        }

        @JvmStatic
        fun listFromJson(array: JSONArray?): List<SozvChatPreviousMessage>? {
            array ?: return null
            val out = mutableListOf<SozvChatPreviousMessage>()
            for (i in 0 until array.length()) {
                // Elements that are not objects give null from optJSONObject and are skipped like
                // invalid messages.
                fromJson(array.optJSONObject(i))?.let { out.add(it) }
            }
            return out
        }

        @JvmStatic
        fun listToJson(list: List<SozvChatPreviousMessage>): JSONArray {
            val array = JSONArray()
            list.forEach { array.put(it.toJson()) }
            return array
        }

        // A missing key, JSON null and whitespace-only text all come back as null, and any other
        // value is trimmed.
        private fun JSONObject.optNonBlank(key: String): String? {
            if (isNull(key)) return null
            return optString(key).trim().takeIf { it.isNotEmpty() }
        }
    }
}
