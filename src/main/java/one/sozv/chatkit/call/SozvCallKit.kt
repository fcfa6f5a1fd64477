package one.sozv.chatkit.call

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Minimal audio-call entry point.
 *
 * The host sets [host] before placing or receiving a call.
 */
object SozvCallKit {

    private const val TAG = "SozvCallKit"

    /** Host used until the app sets its own; keeps every default. */
    private object DefaultHost : SozvCallHost

    /** Host bridge — set before launching a call. */
    @Volatile
    var host: SozvCallHost = DefaultHost

    /** Opens the native call screen for `callId`. */
    fun launchCallScreen(context: Context, callId: String) {
        // The call id travels to the screen as the "callId" extra.
        val intent = Intent(context, NativeCallActivity::class.java).apply {
            putExtra("callId", callId)
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
            // CLEAR_TOP with SINGLE_TOP reuses a call screen already on top instead of stacking a
            // second one.
            addFlags(
                if (context is Activity)
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                else
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        }
        // Any launch failure is logged and swallowed, so the caller gets no signal that the screen
        // did not open.
        try {
            context.startActivity(intent)
        } catch (e: Throwable) {
            Log.w(TAG, "launchCallScreen failed callId=$callId", e)
        }
    }

    /** Whether [NativeCallActivity] is currently showing [callId]. */
    fun isShowingCall(callId: String): Boolean =
        NativeCallActivity.isShowingCall(callId)
}
