/*
 * Parses a room moderation state on the session's media thread and stores it per call. It mutes
 * the local user only when the stored state newly marks them muted, then refreshes the call screen
 * on the main thread.
 */
package one.sozv.chatkit.call

import android.util.Log
import one.sozv.chatkit.call.SozvCallRuntime.CallSession
import one.sozv.chatkit.call.SozvCallRuntime.mainHandler
import org.json.JSONObject

class CallModerationListener(
    private val session: CallSession
) : SozvCallModerationListener {
    override fun onModerationState(stateJson: String) {
        session.onMediaThread {
            // Malformed JSON drops the whole update, so neither the store nor the screen changes.
            val state = runCatching { JSONObject(stateJson) }.getOrNull() ?: return@onMediaThread
            Log.i("SozvAndroidNativeMedia", "room moderation state callId=${session.callId}")
            val previous = NativeRoomModerationStore.snapshot(session.callId)
            // The snapshot is read before the update so that the unmuted-to-muted transition can
            // be detected; a call with no snapshot counts as not muted.
            val wasSelfMuted = previous?.isSelfMuted ?: false
            // The hooks' id wins; otherwise the configured id is used only when positive, so zero
            // or a negative id becomes null.
            val localUserId = session.hooks?.localUserId ?: session.config.localUserId?.takeIf { it > 0 }
            val next = NativeRoomModerationStore.update(session.callId, state, localUserId, session.localPeerId)
            // Apply a newly imposed moderator mute locally
            if (next.isSelfMuted && !wasSelfMuted && !session.muted) {
                session.setMuted(true)
            }
            mainHandler.post { NativeCallScreenStore.refreshModeration(session.callId) }
        }
    }
}
