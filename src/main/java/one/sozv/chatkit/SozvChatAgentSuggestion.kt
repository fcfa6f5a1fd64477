/*
 * Represents one agent suggestion: a required title with an optional id and action. It is
 * serialized to JSON and rebuilt from it. When parsing, entries without a non-blank title are
 * dropped, and an array may mix objects with bare title strings.
 */
package one.sozv.chatkit

import org.json.JSONArray
import org.json.JSONObject

/**
 * Подсказка ИИ-агента.
 *
 * @property id идентификатор подсказки.
 * @property title текст подсказки.
 * @property action что делает нажатие.
 */
class SozvChatAgentSuggestion private constructor(
    val id: String?,
    val title: String,
    val action: SozvChatAgentAction?,
) {
    /**
     * The title is always written; id and action are written only when set.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("title", title)
        id?.let { put("id", it) }
        action?.let { put("action", it.toJson()) }
    }

    companion object {
        /**
         * @param title текст подсказки.
         */
        @JvmStatic
        fun builder(title: String): Builder = Builder(title)

        @JvmStatic
        fun fromJson(json: JSONObject?): SozvChatAgentSuggestion? {
            json ?: return null
            // A missing or blank title discards the whole suggestion.
            val title = json.text("title") ?: return null
            return SozvChatAgentSuggestion(
                id = json.text("id"),
                title = title,
                action = SozvChatAgentAction.fromJson(json.optJSONObject("action")),
            )
        }

        @JvmStatic
        fun listFromJson(array: JSONArray?): List<SozvChatAgentSuggestion> {
            array ?: return emptyList()
            // mapNotNull filters out invalid entries. For example, ["A", {"title":" "}, 5] yields
            // a single suggestion titled "A".
            return (0 until array.length()).mapNotNull { i ->
                when (val item = array.opt(i)) {
                    is JSONObject -> fromJson(item)
                    is String -> item.trim().takeIf { it.isNotEmpty() }?.let { builder(it).build() }
                    else -> null
                }
            }
        }
    }

    class Builder internal constructor(private val title: String) {
        private var id: String? = null
        private var action: SozvChatAgentAction? = null

        /**
         * A blank id is stored as null, the same way fromJson reads it.
         */
        fun id(value: String?) = apply { id = value?.trim()?.takeIf { it.isNotEmpty() } }
        fun action(value: SozvChatAgentAction?) = apply { action = value }

        /**
         * The title is trimmed here but not checked.
         */
        fun build(): SozvChatAgentSuggestion =
            SozvChatAgentSuggestion(id, title.trim(), action)
    }
}
