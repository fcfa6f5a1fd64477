package one.sozv.chatkit.call

/**
 * Presentation entry of the group-call directory.
 */
data class SozvGroupDirectoryItem @JvmOverloads constructor(
    val id: String,
    val name: String,
    val subtitle: String? = null,
    val status: String? = null,
    val kind: String? = null,
    val orderId: String? = null,
    val avatarUrl: String? = null,
    val disabled: Boolean = false,
)
