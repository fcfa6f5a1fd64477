// Stand-in for org.webrtc.audio of the WebRTC Android SDK (see ../PeerConnection.kt for why): the
// audio device module with the callbacks the code installs. There is no microphone here: recording
// "starts" when a connection needs it, and fails as the SDK's AudioRecord does when the app lacks
// RECORD_AUDIO; no samples are delivered.
package org.webrtc.audio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

interface AudioDeviceModule {
  fun release()
}

class JavaAudioDeviceModule private constructor(
  private val context: Context,
  private val errorCallback: AudioRecordErrorCallback?,
  private val stateCallback: AudioRecordStateCallback?,
) : AudioDeviceModule {
  enum class AudioRecordStartErrorCode { AUDIO_RECORD_START_EXCEPTION, AUDIO_RECORD_START_STATE_MISMATCH }

  interface AudioRecordErrorCallback {
    fun onWebRtcAudioRecordInitError(errorMessage: String?)
    fun onWebRtcAudioRecordStartError(errorCode: AudioRecordStartErrorCode?, errorMessage: String?)
    fun onWebRtcAudioRecordError(errorMessage: String?)
  }

  interface AudioRecordStateCallback {
    fun onWebRtcAudioRecordStart()
    fun onWebRtcAudioRecordStop()
  }

  class AudioSamples(val audioFormat: Int, val channelCount: Int, val sampleRate: Int, val data: ByteArray)

  fun interface SamplesReadyCallback {
    fun onWebRtcAudioRecordSamplesReady(samples: AudioSamples)
  }

  class Builder internal constructor(private val context: Context) {
    private var errorCallback: AudioRecordErrorCallback? = null
    private var stateCallback: AudioRecordStateCallback? = null

    fun setAudioRecordErrorCallback(callback: AudioRecordErrorCallback) = apply { errorCallback = callback }
    fun setAudioRecordStateCallback(callback: AudioRecordStateCallback) = apply { stateCallback = callback }
    fun setSamplesReadyCallback(callback: SamplesReadyCallback) = this
    fun createAudioDeviceModule() = JavaAudioDeviceModule(context, errorCallback, stateCallback)
  }

  private var recording = false
  private var wanted = false

  /** Called by the connections' factory whenever whether one of them needs the microphone changes. */
  internal fun setRecording(record: Boolean) {
    if (record == wanted) return
    wanted = record
    when {
      !record && recording -> {
        recording = false
        stateCallback?.onWebRtcAudioRecordStop()
      }
      record && context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED -> {
        // The next time a connection needs the microphone, recording is tried again.
        wanted = false
        errorCallback?.onWebRtcAudioRecordInitError("AudioRecord init failed: RECORD_AUDIO not granted")
      }
      record -> {
        recording = true
        stateCallback?.onWebRtcAudioRecordStart()
      }
    }
  }

  override fun release() = setRecording(false)

  companion object {
    @JvmStatic fun builder(context: Context) = Builder(context)
  }
}
