package one.sozv.chatkit

import org.json.JSONException
import org.json.JSONObject

/**
 * What a conversation screen does the moment it opens, as a closed set:
 *
 * - [compose] — just open the conversation;
 * - [send] — open and immediately dispatch [text];
 * - [call] — open and call the other party.
 *
 * [fromJson] / [fromMap] / [toJson] use the keys `type`/`text`/`source`/`suggestionId`. On the way in,
 * either key casing (`suggestionId` or `suggestion_id`) is accepted.
 *
 * Two safety properties:
 * - a blank [send] text is not a send: it becomes [compose], never a blank message;
 * - only the two voice sources ([SOURCE_DICTATION], [SOURCE_SUGGESTION]) ride along — any other value is
 *   quietly dropped rather than rejected.
 */
class SozvChatInitialAction private constructor(
    /** `compose` / `send` / `call` (see the `TYPE_*`); already validated — [fromJson] returns null for anything else. */
    val type: String,
    /** The seed text — meaningful only for [TYPE_SEND]; null for the other actions. */
    val text: String?,
    /** `dictation` / `suggestion` — the voice origin of a send; null when none was given. */
    val source: String?,
    /** The suggestion's own id; null when none was given. */
    val suggestionId: String?,
) {
    /** Straight [compose]. */
    val isCompose: Boolean get() = type == TYPE_COMPOSE

    /** [send]. */
    val isSend: Boolean get() = type == TYPE_SEND

    /** [call]. */
    val isCall: Boolean get() = type == TYPE_CALL

    /** Plain object in the action's own keys (`{type,text,source,suggestionId}`); null fields dropped. */
    fun toJson(): JSONObject = JSONObject().put("type", type).also { o ->
        // Only the fields this action carries reach the object; a compose stays `{type}` alone.
        text?.let { o.put("text", it) }
        source?.let { o.put("source", it) }
        suggestionId?.let { o.put("suggestionId", it) }
    }

    /**
     * Whether the action runs given the attach state: a compose always runs, a send or call only once
     * [attached] is true.
     */
    internal fun runsAfterAttach(attached: Boolean): Boolean = attached || isCompose

    /**
     * The send's per-message metadata: the caller's own [clientMessageId], plus — only when present —
     * `source` and `suggestion_id` (snake_case keys).
     */
    @Throws(JSONException::class)
    internal fun sendMetadata(clientMessageId: String): JSONObject =
        JSONObject().put("client_message_id", clientMessageId).also { m ->
            source?.let { m.put("source", it) }
            // This uses a snake_case key, unlike toJson's suggestionId. The parsers accept both
            // spellings.
            suggestionId?.let { m.put("suggestion_id", it) }
        }

    /**
     * Equality is by value over all four fields, so two separate compose() results are equal.
     */
    override fun equals(other: Any?): Boolean = other is SozvChatInitialAction &&
        other.type == type && other.text == text && other.source == source && other.suggestionId == suggestionId

    /**
     * This hashes the same four fields as equals. The list form tolerates the nullable ones.
     */
    override fun hashCode(): Int = listOf(type, text, source, suggestionId).hashCode()

    /**
     * The output includes the seed text of a send.
     */
    override fun toString(): String = "SozvChatInitialAction(${toJson()})"

    companion object {
        /** The closed action set. */
        const val TYPE_COMPOSE = "compose"
        const val TYPE_SEND = "send"
        const val TYPE_CALL = "call"

        /** The two voice origins a [send] may carry; any other value drops the source. */
        const val SOURCE_DICTATION = "dictation"
        const val SOURCE_SUGGESTION = "suggestion"

        /** Straight compose — just open the conversation. */
        @JvmStatic
        fun compose(): SozvChatInitialAction = SozvChatInitialAction(TYPE_COMPOSE, null, null, null)

        /** Open and immediately send [text]. A blank [text] is not a send — it becomes [compose]. */
        @JvmStatic
        fun send(
            text: String,
            source: String?,
            suggestionId: String?,
        ): SozvChatInitialAction {
            // The trimmed text is what gets sent, so "  hi " dispatches "hi".
            val clean = text.trim()
            if (clean.isEmpty()) return compose()
            // The source is trimmed and lowercased before the check, so " Dictation " is kept as
            // "dictation". A blank suggestionId becomes null.
            return SozvChatInitialAction(
                TYPE_SEND,
                clean,
                source?.trim()?.lowercase()?.takeIf { it == SOURCE_DICTATION || it == SOURCE_SUGGESTION },
                suggestionId?.trim()?.ifEmpty { null },
            )
        }

        /** Open and fire a call to the other party. */
        @JvmStatic
        fun call(): SozvChatInitialAction = SozvChatInitialAction(TYPE_CALL, null, null, null)

        /**
         * Parse from a JSON object (`{type,text,source,suggestionId}`).
         * Unknown or missing `type`, or null input → null.
         *
         * Accepts `suggestionId` or `suggestion_id`; `suggestionId` wins when both are present.
         *
         * The fields are read through org.json's `optString`, which stringifies whatever it finds, so a
         * nested object or array at `text`/`source`/`suggestionId` comes back as its string form.
         */
        @JvmStatic
        fun fromJson(json: JSONObject?): SozvChatInitialAction? {
            if (json == null) return null
            // A blank suggestionId reads as null, so suggestion_id is then used in its place.
            return parse(
                type = json.text("type"),
                text = json.text("text"),
                source = json.text("source"),
                suggestionId = json.text("suggestionId") ?: json.text("suggestion_id"),
            )
        }

        /**
         * Parse from a string-keyed map. Same contract as [fromJson]; non-string values are treated as absent.
         */
        @JvmStatic
        fun fromMap(map: Map<String, Any?>?): SozvChatInitialAction? {
            if (map == null) return null
            // Only real strings count here, so a number under "text" is absent, whereas fromJson
            // would stringify it.
            fun value(key: String): String? = (map[key] as? String)?.trim()?.takeIf { it.isNotEmpty() }
            return parse(value("type"), value("text"), value("source"), value("suggestionId") ?: value("suggestion_id"))
        }

        /**
         * The type matches in any casing, so "SEND" is a send. Compose and call ignore text,
         * source and suggestionId.
         */
        private fun parse(type: String?, text: String?, source: String?, suggestionId: String?): SozvChatInitialAction? =
            when (type?.lowercase()) {
                TYPE_COMPOSE -> compose()
                // A send with no text falls to an empty string, and send() turns that into compose
                // rather than failing the parse.
                TYPE_SEND -> send(text ?: "", source, suggestionId)
                TYPE_CALL -> call()
                else -> null
            }

        /** Trimmed value of [key]; null when the key is absent, JSON null or blank. */
        private fun JSONObject.text(key: String): String? =
            if (!has(key) || isNull(key)) null else optString(key).trim().ifEmpty { null }
    }
}
