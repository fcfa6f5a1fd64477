package one.sozv.chatkit.call

import one.sozv.chatkit.SozvSnippet
import org.json.JSONArray
import org.json.JSONObject

/**
 * Derives live snippet events from the in-call chat messages an agent call
 * delivers over the chat socket.
 *
 * The host feeds every raw chat socket frame to [event]; it returns a payload
 * only for a genuine agent snippet frame. A new message or a changed snippet or
 * pin state emits, while a re-delivery with unchanged content is suppressed.
 */
class SozvAgentCallSnippetFeed(
    private val agentId: String,
    private val roomToken: String,
) {

    companion object {
        /** The `action` value of the emitted events. */
        const val ACTION = "agent_snippet"
        /**
         * Cap on remembered message ids. Past it the least recently seen id is dropped, so a later
         * re-delivery of that id emits again with live=false.
         */
        private const val KEPT_MESSAGES = 64

        /**
         * Returns null for a null payload, a missing or blank id, another kind, a non-agent
         * author, a deleted message or a snippet that does not parse.
         */
        fun agentSnippet(payload: JSONObject?): Found? {
            val root = payload ?: return null
            // Accept either the bare message or an envelope carrying it under `message`.
            val message = root.optJSONObject("message") ?: root
            val idRaw = message.opt("id") ?: return null
            val id = idRaw.toString().trim()
            // A JSON null id stringifies to "null", so it is rejected like an empty one.
            if (id.isEmpty() || id == "null") return null

            val meta = objectOf(message.opt("metadata")) ?: return null
            val kind = meta.optString("kind", "").trim().lowercase()
            if (kind != "agent_message" && kind != "snippet") return null

            // Agent-authored: role=agent, or no role but metadata.agent present.
            val role = message.optString("role", "").trim().lowercase()
            val authoredByAgent =
                role == "agent" || (role.isEmpty() && meta.optJSONObject("agent") != null)
            if (!authoredByAgent) return null
            // A deleted_at that is present and not null marks the message deleted, even when
            // is_deleted is false.
            if (message.optBoolean("is_deleted", false) ||
                (!message.isNull("deleted_at") && message.has("deleted_at"))
            ) return null

            val snippet = objectOf(meta.opt("snippet")) ?: return null
            // The parse result is only a validity check; the raw snippet object is what is kept
            // and emitted.
            SozvSnippet.parse(snippet) ?: return null // only snippets that parse
            return Found(id, meta, snippet)
        }

        /** Metadata and snippet may arrive as an object or as a JSON string. */
        private fun objectOf(value: Any?): JSONObject? = when (value) {
            is JSONObject -> value
            is String -> runCatching { JSONObject(value) }.getOrNull()
            else -> null
        }

        /**
         * Content fingerprint over the snippet payload and the pinned flag. A
         * canonical (sorted-keys) serialization keeps content-equal payloads with
         * reordered keys from being read as a change.
         */
        private fun fingerprint(snippet: JSONObject, pinned: Any?): String {
            val cardJson = StringBuilder()
            canonical(snippet, cardJson)
            // An absent pin gives an empty tail, so {"a":1} unpinned yields {"a":1}| and pinned
            // yields {"a":1}|true.
            return "$cardJson|${pinned?.toString() ?: ""}"
        }

        /** Deterministic JSON serialization: sorted object keys, original array order. */
        private fun canonical(value: Any?, out: StringBuilder) {
            when (value) {
                is JSONObject -> {
                    out.append('{')
                    // Sorting makes {"b":1,"a":2} and {"a":2,"b":1} serialize identically.
                    val keys = value.keys().asSequence().map { it.toString() }.sorted()
                    for ((i, key) in keys.withIndex()) {
                        if (i > 0) out.append(',')
                        out.append(JSONObject.quote(key)).append(':')
                        canonical(value.opt(key), out)
                    }
                    out.append('}')
                }
                is JSONArray -> {
                    out.append('[')
                    for (i in 0 until value.length()) {
                        if (i > 0) out.append(',')
                        canonical(value.opt(i), out)
                    }
                    out.append(']')
                }
                is String -> out.append(JSONObject.quote(value))
                null, JSONObject.NULL -> out.append("null")
                else -> out.append(value.toString()) // number / boolean
            }
        }
    }

    private val lock = Any()

    /** Last-seen snippet+pin signature per message id (LRU-capped, in access order). */
    private val fingerprints = LinkedHashMap<String, String>(16, 0.75f, true)

    /**
     * @param payload one raw chat socket frame.
     * @return a JSON payload for the native event, or null for anything that is
     *         not an agent snippet message or is an unchanged re-delivery.
     */
    fun event(payload: JSONObject?): JSONObject? {
        val snippet = agentSnippet(payload) ?: return null
        // Computed outside the lock; only the map is shared state.
        val signature = fingerprint(snippet.snippet, snippet.metadata.opt("pinned"))
        synchronized(lock) {
            // The read moves the id to the most-recently-seen end, also for an unchanged re-delivery.
            val seen = fingerprints[snippet.id]
            if (seen == signature) return null // same-content re-delivery
            fingerprints[snippet.id] = signature // in access order, a put also moves it to the end
            while (fingerprints.size > KEPT_MESSAGES) {
                // The first key is the least recently seen.
                fingerprints.remove(fingerprints.keys.first())
            }
            // `live` = this message id was seen before (a pin/edit delta).
            val live = seen != null
            val agentNode = (snippet.metadata.optJSONObject("agent") ?: JSONObject())
            // Falls back to the constructor agentId when metadata.agent.id is missing or blank.
            val resolvedAgentId = agentNode.optString("id", "").trim().ifEmpty { agentId }
            // A numeric message id is emitted as a JSON number.
            return JSONObject()
                .put("action", ACTION)
                .put("agentId", resolvedAgentId)
                .put("messageId", snippet.id.toLongOrNull() ?: snippet.id)
                .put("snippetId", snippet.snippet.optString("id", "").trim().ifEmpty { null }
                    ?: JSONObject.NULL)
                .put("snippet", snippet.snippet)
                .put("live", live)
                .put("callActive", true)
                .put("roomToken", roomToken)
        }
    }

    /** A parsed agent snippet chat message carrying a decodable payload. */
    class Found(val id: String, val metadata: JSONObject, val snippet: JSONObject)
}
