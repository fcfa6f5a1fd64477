package one.sozv.chatkit.list

/**
 * Search dock reveal mode. [fromKey] falls back to [ALWAYS] for an unknown key.
 */
enum class SozvConversationSearchReveal(val key: String) {
    ALWAYS("always"), ON_PULL("onPull");

    companion object {
        @JvmStatic
        fun fromKey(value: String?): SozvConversationSearchReveal =
            entries.firstOrNull { it.key.equals(value?.trim(), ignoreCase = true) } ?: ALWAYS
    }
}
