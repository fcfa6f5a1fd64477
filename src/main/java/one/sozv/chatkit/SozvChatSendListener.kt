/*
 * Callback pair that receives either a send result or a SozvChatSendError.
 */
package one.sozv.chatkit

interface SozvChatSendListener {
    fun onSent(result: SozvChatSendResult)
    fun onFailed(error: SozvChatSendError)
}
