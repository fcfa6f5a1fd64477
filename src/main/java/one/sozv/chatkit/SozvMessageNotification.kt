package one.sozv.chatkit

/**
 * A chat-message notification; its history is seeded oldest first by [Message.timeMs].
 */
object SozvMessageNotification {
    data class Message(val timeMs: Long)
}
