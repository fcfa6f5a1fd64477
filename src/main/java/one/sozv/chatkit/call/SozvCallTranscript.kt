package one.sozv.chatkit.call

import org.json.JSONObject
import java.util.Locale

/**
 * Incoming message frames that belong to a voice call. A call's turns are chat
 * messages whose metadata marks them as transcript or voice turns; only the most
 * recent VISIBLE_LINES are shown.
 */
object SozvCallTranscript {

    /** `metadata.kind` of a turn recorded during a voice call. */
    const val KIND = "transcript"
    /** `metadata.source` value of a voice-call turn. */
    const val SOURCE_VOICE = "voice"
    const val VISIBLE_LINES = 4
    const val MAX_LINES = 40

    /**
     * True for a transcript turn whose source is not text, or for any turn
     * whose source is voice.
     */
    fun isVoiceReply(kind: String?, source: String? = null): Boolean {
        val k = kind?.trim()?.lowercase(Locale.ROOT)
        val s = source?.trim()?.lowercase(Locale.ROOT)
        // A transcript kind with no source still counts, because null is not "text".
        return (k == KIND && s != "text") || s == SOURCE_VOICE
    }

    /** True when `metadata.kind` marks a phone-call turn. */
    fun isTranscriptKind(kind: String?): Boolean = kind?.trim()?.lowercase(Locale.ROOT) == KIND

    /** Adapt a frame (which wraps the row in a `message` key) or a raw row to a
     *  transcript line. Returns null for any other frame. */

fun parse(payload: JSONObject?, selfRole: String): SozvCallTranscriptLine? {
    // A frame with a "message" object is unwrapped. Anything else is read as the row itself.
    val message = payload?.optJSONObject("message") ?: payload ?: return null
    val metadata = message.optJSONObject("metadata") ?: return null
    val source = metadata.optString("source", "").trim().lowercase(Locale.ROOT)
    // A voice source is accepted whatever the kind. A transcript kind is accepted even with a text
    // source.
    val isVoiceReply = source == SOURCE_VOICE
    if (
        !isTranscriptKind(metadata.optString("kind", "")) &&
        !isVoiceReply
    ) return null
    val text = message.optString("content", "").trim()
    if (text.isEmpty()) return null
    val role = roleOf(message, metadata)
    // JSON null turns into the string "null", so it is rejected here. The fallback id is
    // role:at_ms:hash, e.g. "?::<hash>" with no role and no time. Identical text from the same
    // role at the same time therefore merges into one line.
    val id = (message.opt("id")?.toString()?.trim()?.takeIf { it.isNotEmpty() && it != "null" })
        ?: ((role ?: "?") + ":" + (metadata.opt("at_ms") ?: "") + ":" + text.hashCode())
    // A turn with no resolvable role is never treated as self.
    val isSelf = role != null && role == selfRole.trim().lowercase(Locale.ROOT)
    val partial = isPartial(metadata)
    return SozvCallTranscriptLine(
        id = id,
        isSelf = isSelf,
        text = text,
        partial = partial,
        clientMessageId = metadata.optString("client_message_id", "").trim().takeIf { it.isNotEmpty() },
    )
}

    /** Resolve the speaker's role (caller|callee) from the row, then by
     *  sender_user_id (1 = caller, 2 = callee). */
    private fun roleOf(message: JSONObject, metadata: JSONObject): String? {
        val role = message.optString("role", "").trim().lowercase(Locale.ROOT)
        if (role.isNotEmpty()) return role
        // A missing or unknown sender_user_id reads as 0 and yields no role.
        return when (metadata.optInt("sender_user_id", 0)) {
            1 -> "caller"
            2 -> "callee"
            else -> null
        }
    }

    /** A turn is partial when flagged `partial`, marked not `final`, or its
     *  agent stream is still pending or streaming. */
    private fun isPartial(metadata: JSONObject): Boolean {
        if (metadata.optBoolean("partial", false)) return true
        // Only an explicit final=false marks a turn partial. A missing key does not.
        if (metadata.has("final") && !metadata.optBoolean("final", true)) return true
        val stream = metadata.optJSONObject("agent")?.optString("stream", "")?.trim()?.lowercase(Locale.ROOT)
        return stream == "pending" || stream == "streaming"
    }

    /** Append a line, or replace the one sharing its id, then cap to the most
     *  recent lines. */
    fun merge(
        lines: List<SozvCallTranscriptLine>,
        line: SozvCallTranscriptLine,
    ): List<SozvCallTranscriptLine> {
        val idx = lines.indexOfFirst { it.id == line.id }
        val next = if (idx >= 0) {
            // Replacing in place keeps a turn at its first position while its partial text
            // updates.
            lines.toMutableList().also { it[idx] = line }
        } else {
            lines + line
        }
        // Only the newest MAX_LINES are kept. A 41st line drops the oldest.
        return if (next.size > MAX_LINES) next.takeLast(MAX_LINES) else next
    }

    fun visible(lines: List<SozvCallTranscriptLine>): List<SozvCallTranscriptLine> =
        lines.takeLast(VISIBLE_LINES)
}
