package one.sozv.chatkit.list

/**
 * Действие карточки поддержки.
 */
enum class SozvSupportAction(
    /** Строковый ключ действия. */
    val key: String,
) {
    /**
     * key is the stable string form of each action.
     */
    CHAT("chat"),
    CALL("call"),
    VIDEO("video"),
}
