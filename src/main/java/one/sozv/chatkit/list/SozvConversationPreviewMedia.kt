package one.sozv.chatkit.list

/**
 * Built-in media kinds for a conversation preview, each with a spec key. [fromKey] returns null for
 * an unknown key.
 */
enum class SozvConversationPreviewMedia(val key: String) {
    PHOTO("photo"), VIDEO("video"), VOICE("voice"), FILE("file"), LOCATION("location");

    companion object {
        @JvmStatic
        fun fromKey(value: String?): SozvConversationPreviewMedia? =
            entries.firstOrNull { it.key.equals(value?.trim(), ignoreCase = true) }
    }
}
