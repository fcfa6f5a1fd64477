package one.sozv.chatkit

/**
 * What a [SozvAgentQuickBar] shows: the agent, the bar size, the placeholder, whether the
 * agent's suggestions show as chips, the theme (`null` follows the device) and the locale
 * (`null` follows the device).
 */
class SozvAgentQuickBarConfig private constructor(
    val agent: SozvChatAgent,
    /** [SIZE_REGULAR] or [SIZE_LARGE]. */
    val size: Int,
    val placeholder: String?,
    val showSuggestions: Boolean,
    val isDarkTheme: Boolean?,
    val locale: String?,
) {
    class Builder internal constructor(private val agent: SozvChatAgent) {
        private var size = SIZE_REGULAR
        private var placeholder: String? = null
        private var showSuggestions = false
        private var isDarkTheme: Boolean? = null
        private var locale: String? = null

        fun size(value: Int) = apply { size = value }

        /** Blank means the default placeholder of the size. */
        fun placeholder(value: String?) = apply { placeholder = value?.trim()?.ifEmpty { null } }
        fun showSuggestions(value: Boolean) = apply { showSuggestions = value }
        fun darkTheme(value: Boolean?) = apply { isDarkTheme = value }
        fun locale(value: String?) = apply { locale = value?.trim()?.ifEmpty { null } }

        fun build() = SozvAgentQuickBarConfig(agent, size, placeholder, showSuggestions, isDarkTheme, locale)
    }

    companion object {
        const val SIZE_REGULAR = 0
        const val SIZE_LARGE = 1

        @JvmStatic
        fun builder(agent: SozvChatAgent) = Builder(agent)
    }
}
