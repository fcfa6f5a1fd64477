/*
 * Outcome of one send: client message id, optional messageId and duplicate flag.
 */
package one.sozv.chatkit

data class SozvChatSendResult(
    val clientMessageId: String,
    val messageId: Long?,
    val duplicate: Boolean,
)
