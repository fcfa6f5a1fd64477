/*
 * A send failure that carries a machine code and is compared and hashed by that code alone, so
 * errors with different messages are equal.
 */
package one.sozv.chatkit

/**
 * A null or blank message falls back to the code as the exception message.
 */
class SozvChatSendError @JvmOverloads constructor(
    val code: String,
    message: String? = null,
) : Exception(message?.takeIf { it.isNotBlank() } ?: code) {
    override fun equals(other: Any?): Boolean = other is SozvChatSendError && other.code == code
    override fun hashCode(): Int = code.hashCode()
    override fun toString(): String = "SozvChatSendError($code)"

    companion object {
        const val CONNECT_FAILED = "connect_failed"
        const val JOIN_TIMEOUT = "join_timeout"
        const val SEND_TIMEOUT = "send_timeout"
        const val CONTENT_REQUIRED = "content_required"
        const val GROUP_NOT_SUPPORTED = "group_not_supported"
        const val INVALID_SOCKET_URL = "invalid_socket_url"
    }
}
