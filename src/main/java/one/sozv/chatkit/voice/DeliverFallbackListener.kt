/*
 * Send listener for fallback deliveries that ignores success and logs a warning with the error
 * code on failure.
 */
package one.sozv.chatkit.voice

import android.util.Log
import one.sozv.chatkit.SozvChatSendError
import one.sozv.chatkit.SozvChatSendListener
import one.sozv.chatkit.SozvChatSendResult

/**
 * Logs failed fallback sends; successful sends need no action.
 */
internal class DeliverFallbackListener : SozvChatSendListener {
    /**
     * Nothing to do on success.
     */
    override fun onSent(result: SozvChatSendResult) = Unit
    override fun onFailed(error: SozvChatSendError) {
        Log.w(SozvAgentVoiceLog.TAG, "send failed: ${error.code}")
    }
}
