package one.sozv.chatkit

import android.app.Activity
import android.content.Context
import android.os.Build
import android.speech.SpeechRecognizer
import kotlin.jvm.JvmStatic
import one.sozv.chatkit.call.SozvCallRuntime

/** Voice dictation entry point. */
object SozvDictation {

    /** True when speech recognition is available on this device (on-device
     * recognition on Android 12+, or plain recognition). */
    @JvmStatic
    fun isAvailable(context: Context): Boolean =
        // Android 12+ can report on-device-only recognition.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            SpeechRecognizer.isOnDeviceRecognitionAvailable(context) ||
            SpeechRecognizer.isRecognitionAvailable(context)

    /**
     * This reason is passed to onUnavailable.
     */
    const val REASON_CALL_ACTIVE = "call_active"

    /** Open the dictation sheet. Outcomes arrive via [listener]. If a call is
     * ongoing the sheet never opens and [SozvDictationListener.onUnavailable]
     * fires on the UI thread with reason `"call_active"`. */
    @JvmStatic
    fun show(activity: Activity, options: SozvDictationOptions, listener: SozvDictationListener) {
        if (isBlockedByCall()) {
            // runOnUiThread runs the callback at once if already on the UI thread.
            activity.runOnUiThread { listener.onUnavailable(REASON_CALL_ACTIVE) }
            return
        }
        SozvDictationSheet.present(activity, options, listener, null)
    }

    /** True while the mic must not open because a call is active or held. */
    @JvmStatic
    fun isBlockedByCall(): Boolean {
        // If reading the ongoing call source fails, that counts as no ongoing call.
        val ongoing = runCatching { SozvChatKit.ongoingCallSource?.current() }.getOrNull()
        // If the runtime lookup fails, that counts as no active or held call.
        val heldOrComplete = runCatching {
            SozvCallRuntime.activeCall != null || SozvCallRuntime.heldCallId() != null
        }.getOrDefault(false)
        return blocksDictation(ongoing, heldOrComplete)
    }

    /** The "call active" notice shown when dictation is blocked. */
    @JvmStatic
    fun busyNotice(locale: String?): SozvNotice.Spec = SozvNotice.Spec(
        SozvNotice.Kind.PILL,
        SozvAgentStrings.t(locale, "dict_busy_call"),
        icon = R.drawable.ic_native_microphone_slash,
        tone = SozvNotice.Tone.WARN,
    )

    /** Dismiss the dictation sheet if open. */
    @JvmStatic
    fun dismiss() = SozvDictationSheet.dismissCurrent()

    // A runtime call blocks dictation; so does an ongoing call that is outgoing
    // or already connected, but not one that is still ringing in.
    internal fun blocksDictation(call: SozvOngoingCall?, runtimeCall: Boolean): Boolean =
        runtimeCall || call != null && (!call.isIncoming || call.isConnected)
}
