/*
 * Receives WebRTC audio-record failure callbacks, logs each under one tag, and hands a short stage
 * label plus the raw message to an optional listener; with a null listener the failures are only
 * logged.
 */
package one.sozv.chatkit.call

import android.util.Log
import org.webrtc.audio.JavaAudioDeviceModule

internal class AudioRecordErrorForwarder(
    private val listener: NativeAudioRecordListener?,
) : JavaAudioDeviceModule.AudioRecordErrorCallback {
    override fun onWebRtcAudioRecordInitError(errorMessage: String?) {
        Log.e("SozvAndroidNativeMedia", "audio record init error: $errorMessage")
        listener?.onRecordError("init", errorMessage)
    }

    override fun onWebRtcAudioRecordStartError(
        errorCode: JavaAudioDeviceModule.AudioRecordStartErrorCode?,
        errorMessage: String?,
    ) {
        Log.e("SozvAndroidNativeMedia", "audio record start error code=$errorCode: $errorMessage")
        // The label is "start-" plus the lowercased error code name, or "start-unknown" when the
        // code is null.
        listener?.onRecordError("start-${errorCode?.name?.lowercase() ?: "unknown"}", errorMessage)
    }

    override fun onWebRtcAudioRecordError(errorMessage: String?) {
        Log.e("SozvAndroidNativeMedia", "audio record error: $errorMessage")
        listener?.onRecordError("record", errorMessage)
    }
}
