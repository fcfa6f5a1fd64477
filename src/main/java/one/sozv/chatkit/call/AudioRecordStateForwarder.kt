/*
 * Relays WebRTC audio-record start and stop notifications to an optional listener after logging
 * them; a null listener leaves only the log entries.
 */
package one.sozv.chatkit.call

import android.util.Log
import org.webrtc.audio.JavaAudioDeviceModule

internal class AudioRecordStateForwarder(
    private val listener: NativeAudioRecordListener?,
) : JavaAudioDeviceModule.AudioRecordStateCallback {
    override fun onWebRtcAudioRecordStart() {
        Log.i("SozvAndroidNativeMedia", "audio record started")
        listener?.onRecordStarted()
    }

    override fun onWebRtcAudioRecordStop() {
        Log.i("SozvAndroidNativeMedia", "audio record stopped")
        listener?.onRecordStopped()
    }
}
