package one.sozv.chatkit.voice

/**
 * Calcul pur du texte à montrer en voix et du nombre de caractères déjà dits,
 * à partir de la ligne courante, du texte prononcé et du dernier pont.
 */
internal object SozvAgentVoiceFeed {

    /** Paire (texte à montrer / lire, caractères déjà dits) à partir des faits bruts. */
    fun answer(
        line: String?,
        linePartial: Boolean,
        speaking: Boolean,
        bridgeDriven: Boolean,
        said: String?,
        full: String?,
        lastBridge: String?,
        wordsByTime: Int
    ): Pair<String, Int>? {
        // A final line counts as fully said unless speech is running. Then the prefix already said
        // wins, or else the whole line when bridge-driven, or else the estimate from wordsByTime.
        if (line != null && !linePartial) {
            if (!speaking) return line to line.length
            val spoken = saidIn(said, line)
                ?: if (bridgeDriven) line.length else charsOfWords(line, wordsByTime)
            return line to spoken
        }
        if (speaking && full != null) return full to (saidIn(said, full) ?: 0)
        if (speaking && said != null) return said to said.length
        if (line != null) {
            return line to (if (speaking && !bridgeDriven) charsOfWords(line, wordsByTime) else line.length)
        }
        if (lastBridge != null) return lastBridge to lastBridge.length
        return null
    }

    /**
     * Counts only a non-empty prefix of text.
     */
    private fun saidIn(said: String?, text: String): Int? =
        if (said != null && said.isNotEmpty() && text.startsWith(said)) said.length else null

    /** Caractères de [text] jusqu'à la fin du [words]e mot. */
    fun charsOfWords(text: String, words: Int): Int {
        if (words <= 0) return 0
        var i = 0
        var count = 0
        // Example: "ab cd ef" with 2 words gives 5, the length of "ab cd". Past the last word it
        // gives the full length.
        while (i < text.length && count < words) {
            val next = text.indexOf(' ', i + 1)
            i = if (next < 0) text.length else next
            count++
        }
        return i.coerceAtMost(text.length)
    }
}
