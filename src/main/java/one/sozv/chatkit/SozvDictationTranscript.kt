package one.sozv.chatkit

import kotlin.math.abs
import kotlin.math.min

/**
 * Partial→final dictation state: finalized words stay on screen (confirmed), a final is
 * parked only until the partial stream grows past it, and the whole task's finalized words
 * are remembered so results that repeat them can be stripped.
 */
internal class SozvDictationTranscript {
    /** Committed words, in final-arrival order. */
    var confirmed: List<String> = emptyList()
        private set

    /** Latest partial; empty after a final closes the segment. */
    var current: List<String> = emptyList()
        private set

    /** Final parked until the partial stream catches past it. */
    var held: List<String> = emptyList()
        private set

    /** All words finalized during the current task. */
    private var taskWords: List<String> = emptyList()

    /** Parked final, plus the partial unless the parked final already starts with it. */
    val pending: List<String> get() = if (hasPrefix(held, current)) held else held + current

    /** Everything in display order. */
    val all: List<String> get() = confirmed + pending

    val text: String get() = all.joinToString(" ")

    /** Commits what is pending and forgets the finished task's words. */
    fun newTask() {
        // Commit first, so pending words reach confirmed before the task's word list is cleared.
        commit()
        taskWords = emptyList()
    }

    /**
     * A recognizer event folded into state. A result that dropped well below the pending
     * hypothesis either keeps it parked (when it is a prefix of it) or confirms it; a result
     * diverging from the parked final confirms that final.
     */
    fun result(text: String?, isFinal: Boolean) {
        text?.let { raw ->
            var words = split(raw)
            // Results that repeat the task's finalized words get that prefix stripped.
            if (taskWords.isNotEmpty() && hasPrefix(words, taskWords)) {
                // Matching uses norm, so with task words ["hello", "world"] the result "Hello,
                // world again" becomes ["again"].
                words = words.drop(taskWords.size)
            }
            // The parked final is the reference when present, because it is at least as far along
            // as the partial.
            val prev = if (held.isEmpty()) current else held
            // A result under half the size of a pending hypothesis of at least 4 words is a drop,
            // not growth. Example: 6 pending words and a 2-word result (4 < 6). A prefix of the
            // old words keeps them parked; anything else confirms them as finished.
            if (prev.size >= 4 && words.size * 2 < prev.size) {
                if (hasPrefix(prev, words)) held = prev else { confirm(prev); held = emptyList() }
            } else if (held.isNotEmpty() && !hasPrefix(words, held) && !hasPrefix(held, words)) {
                confirm(held)
                held = emptyList()
            } else if (held.isNotEmpty() && words.size >= held.size) {
                // The partial caught up to everything parked.
                held = emptyList()
            }
            current = words
        }
        // Commit runs after the text is folded in, so a final's own words commit; a final with
        // null text still commits what is pending.
        if (isFinal) commit()
    }

    /** End the segment: whatever is pending commits, the partial clears. */
    fun commit() {
        // pending leaves out the partial when the parked final already starts with it, so those
        // words are not confirmed twice.
        confirm(pending)
        held = emptyList()
        current = emptyList()
    }

    /** Swap the word at [index] in confirmed words; multi-word replacement splits. */
    fun replace(index: Int, value: String) {
        // An out-of-range index is ignored; a blank value removes the word, since split yields no
        // words.
        if (index !in confirmed.indices) return
        val words = split(value)
        val arr = confirmed.toMutableList()
        arr.removeAt(index)
        arr.addAll(index, words)
        confirmed = arr
    }

    /**
     * Index of [word] in confirmed words: [near] if it holds it, else the nearest match,
     * else [near] capped at the last index; null when nothing is confirmed.
     */
    fun indexOf(word: String, near: Int): Int? = when {
        near in confirmed.indices && confirmed[near] == word -> near
        else -> confirmed.indices.filter { confirmed[it] == word }.minByOrNull { abs(it - near) }
            ?: if (confirmed.isEmpty()) null else min(near, confirmed.size - 1)
    }

    private fun confirm(words: List<String>) {
        // confirmed and taskWords grow together, but replace edits only confirmed, so stripping
        // still matches the words as recognized.
        confirmed = confirmed + words
        taskWords = taskWords + words
    }

    companion object {
        fun split(value: String): List<String> =
            value.split(Regex("\\s+")).filter { it.isNotBlank() }

        /** Lowercased word with everything but letters and digits removed. */
        fun norm(word: String): String =
            word.lowercase().filter { it.isLetterOrDigit() }

        /** True when [prefix] matches the start of [words], word by word after [norm]. */
        fun hasPrefix(words: List<String>, prefix: List<String>): Boolean =
            prefix.size <= words.size && prefix.indices.all { norm(words[it]) == norm(prefix[it]) }

        fun clock(elapsedMs: Long): String {
            val total = elapsedMs.coerceAtLeast(0L)
            // Negative input clamps to zero; 125_000 ms gives "2:05". Minutes are not capped at
            // 59.
            return "${total / 60_000}:" + String.format("%02d", (total / 1_000) % 60)
        }
    }
}
