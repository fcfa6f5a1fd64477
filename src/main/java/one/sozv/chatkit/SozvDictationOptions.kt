package one.sozv.chatkit

/** Dictation options. */
class SozvDictationOptions private constructor(
    val accentColor: Int?,
    /** Locale tag; null when unset. */
    val locale: String?,
    /** Dark theme flag; the builder defaults it to true. */
    val isDarkTheme: Boolean,
    /** Optional prompt text; null when unset. */
    val prompt: String?,
) {
    companion object {
        @JvmStatic
        fun builder() = Builder()
    }

    /**
     * Each build takes a snapshot of the current values, so one builder can produce several option
     * sets.
     */
    class Builder {
        private var accentColor: Int? = null
        private var locale: String? = null
        private var prompt: String? = null
        private var isDarkTheme: Boolean = true

        fun accentColor(value: Int) = apply { accentColor = value }

        /** A color string, parsed by [SozvChatAgent]. */
        fun accentColor(value: String?) = apply { accentColor = SozvChatAgent.parseColor(value) }
        /**
         * Text is trimmed, and empty or whitespace-only input becomes null, meaning unset, the
         * same as passing null.
         */
        fun locale(value: String?) = apply { locale = value?.trim()?.ifEmpty { null } }
        fun darkTheme(value: Boolean) = apply { isDarkTheme = value }
        fun prompt(value: String?) = apply { prompt = value?.trim()?.ifEmpty { null } }

        fun build() = SozvDictationOptions(
            accentColor = accentColor,
            locale = locale,
            isDarkTheme = isDarkTheme,
            prompt = prompt,
        )
    }
}
