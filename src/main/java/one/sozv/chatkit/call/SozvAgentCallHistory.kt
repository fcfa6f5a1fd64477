/*
 * Builds the direct_chat join payload and sorts history messages by how close their timestamps are
 * to the call start. History flows from messages, which pulls the JSON array, into fresh, which
 * splits it into lines, judged by created_at, and snippets, judged by the newest edit time.
 * Timestamps go through dateMs, which tries several formats in UTC.
 */
package one.sozv.chatkit.call

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/** Wire helpers for the direct_chat_* socket join and history. */
internal object SozvAgentCallHistory {
    const val EVENT_JOIN = "direct_chat_join"
    const val EVENT_HISTORY = "direct_chat_history"
    const val EVENT_MESSAGE = "direct_chat_message"
    const val LIMIT = 20
    /**
     * Anything stamped up to 30 s before the call start still counts as fresh. With startedAtMs =
     * 100000, the cutoff is 70000.
     */
    const val SLACK_MS = 30_000L

    /**
     * The patterns are tried in order with strict parsing. The literal 'Z' and zone-less forms are
     * read as UTC because of the zone set in dateMs.
     */
    private val PATTERNS = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyyy-MM-dd HH:mm:ss"
    )

    fun joinPayload(args: SozvTenantCallArgs): JSONObject = JSONObject()
        .put("roomToken", args.roomToken)
        .put("participantToken", args.participantToken)
        .put("limit", LIMIT)

    /**
     * A null payload or a missing array gives an empty list, and non-object entries are dropped.
     */
    fun messages(payload: JSONObject?): List<JSONObject> {
        val array = payload?.optJSONArray("messages") ?: return emptyList()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }

    fun isFreshLine(message: JSONObject, startedAtMs: Long): Boolean {
        // A message with no parseable created_at is treated as fresh.
        val created = dateMs(message.opt("created_at")) ?: return true
        return created >= startedAtMs - SLACK_MS
    }

    fun isFreshSnippet(message: JSONObject, startedAtMs: Long): Boolean {
        // The latest of the three stamps wins, so an old message edited after the call started can
        // be a snippet without being a line.
        val candidates = listOf("updated_at", "edited_at", "created_at")
            .mapNotNull { dateMs(message.opt(it)) }
        val freshest = candidates.maxOrNull() ?: return true
        return freshest >= startedAtMs - SLACK_MS
    }

    fun fresh(
        messages: List<JSONObject>,
        startedAtMs: Long,
    ): Fresh {
        val baseline = mutableListOf<JSONObject>()
        val snippets = mutableListOf<JSONObject>()
        // The two checks are independent, so one message may land in both lists.
        messages.forEach { message ->
            if (isFreshLine(message, startedAtMs)) baseline += message
            if (isFreshSnippet(message, startedAtMs)) snippets += message
        }
        return Fresh(baseline, snippets)
    }

    fun dateMs(raw: Any?): Long? {
        // Non-string, blank or unparseable input gives null. A new formatter is built for each
        // attempt because SimpleDateFormat holds mutable parse state.
        val text = (raw as? String)?.trim()?.ifEmpty { null } ?: return null
        PATTERNS.forEach { pattern ->
            runCatching {
                SimpleDateFormat(pattern, Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                    isLenient = false
                }.parse(text)?.time
            }.getOrNull()?.let { return it }
        }
        return null
    }

    class Fresh(val lines: List<JSONObject>, val snippets: List<JSONObject>)
}
