package one.sozv.chatkit.call

/** Optional account details: API base URL, user id and Telegram id. */
data class SozvCallAccountHint(
    val apiBaseUrl: String? = null,
    val userId: Long? = null,
    val telegramId: String? = null,
)
