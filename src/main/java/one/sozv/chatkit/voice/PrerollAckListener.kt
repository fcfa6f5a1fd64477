/*
 * Send listener for the preroll fallback: success is ignored, and failure only logs a warning with
 * the error code.
 */
package one.sozv.chatkit.voice

import android.util.Log
import one.sozv.chatkit.SozvChatSendError
import one.sozv.chatkit.SozvChatSendListener
import one.sozv.chatkit.SozvChatSendResult

internal class PrerollAckListener : SozvChatSendListener {
    override fun onSent(result: SozvChatSendResult) = Unit
    override fun onFailed(error: SozvChatSendError) {
        Log.w(SozvAgentVoiceLog.TAG, "preroll fallback failed: ${error.code}")
    }
}
