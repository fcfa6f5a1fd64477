package one.sozv.chatkit.call

import org.json.JSONObject

/** One turn of a call's transcript; [isSelf] (read as [fromSelf]) marks this side's turns. */
data class SozvCallTranscriptLine(
    val id: String,
    val isSelf: Boolean,
    val text: String,
    val partial: Boolean,
    val clientMessageId: String? = null,
) {
    val fromSelf: Boolean get() = isSelf
}

/**
 * The transcript of each call, merged from its message frames. Thread safe; listeners get the
 * whole list on the main thread.
 */
object SozvCallTranscriptStore {
    private val lines = HashMap<String, List<SozvCallTranscriptLine>>()
    private val listeners = HashMap<String, MutableList<(List<SozvCallTranscriptLine>) -> Unit>>()

    fun lines(callId: String): List<SozvCallTranscriptLine> = synchronized(lines) { lines[callId].orEmpty() }

    /** Merges [message] into [callId]'s transcript; frames that are no transcript turn are ignored. */
    fun accept(callId: String, selfRole: String, message: JSONObject) {
        val line = SozvCallTranscript.parse(message, selfRole) ?: return
        val next = synchronized(lines) {
            SozvCallTranscript.merge(lines[callId].orEmpty(), line).also { lines[callId] = it }
        }
        notify(callId, next)
    }

    fun clear(callId: String) {
        synchronized(lines) { lines.remove(callId) } ?: return
        notify(callId, emptyList())
    }

    fun addListener(callId: String, listener: (List<SozvCallTranscriptLine>) -> Unit) {
        synchronized(lines) { listeners.getOrPut(callId) { mutableListOf() }.add(listener) }
    }

    fun removeListener(callId: String, listener: (List<SozvCallTranscriptLine>) -> Unit) {
        synchronized(lines) { listeners[callId]?.remove(listener) }
    }

    private fun notify(callId: String, next: List<SozvCallTranscriptLine>) {
        val targets = synchronized(lines) { listeners[callId]?.toList().orEmpty() }
        onMainThread { targets.forEach { listener -> runCatching { listener(next) } } }
    }
}
