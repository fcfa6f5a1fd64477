// Stand-in for the WebRTC Android SDK's factory, tracks, RTP and description types (see
// PeerConnection.kt for why): the members the code calls. Tracks keep their enabled state, senders
// their encodings, and the factory tells its audio device module when one of its connections needs
// the microphone (connected, recording on, an enabled audio track to send).
package org.webrtc

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule

class PeerConnectionFactory private constructor(private val adm: AudioDeviceModule?) {
  class InitializationOptions private constructor(internal val context: Context) {
    class Builder internal constructor(private val context: Context) {
      fun createInitializationOptions() = InitializationOptions(context)
    }

    companion object {
      @JvmStatic fun builder(context: Context) = Builder(context)
    }
  }

  class Builder internal constructor() {
    private var adm: AudioDeviceModule? = null
    fun setAudioDeviceModule(module: AudioDeviceModule) = apply { adm = module }

    fun createPeerConnectionFactory(): PeerConnectionFactory {
      check(initialized) { "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory." }
      return PeerConnectionFactory(adm)
    }
  }

  private val connections = CopyOnWriteArrayList<PeerConnection>()
  @Volatile private var disposed = false

  fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
    if (disposed) null else PeerConnection(this, config, observer).also { connections.add(it) }

  fun createAudioSource(constraints: MediaConstraints) = AudioSource()

  fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(id)

  fun createVideoSource(isScreencast: Boolean) = VideoSource()

  fun createVideoTrack(id: String, source: VideoSource) = VideoTrack(id)

  fun dispose() {
    disposed = true
    connections.forEach { it.close() }
  }

  /** The microphone records while a live connection of this factory sends audio. */
  internal fun mediaChanged() {
    (adm as? JavaAudioDeviceModule)?.setRecording(connections.any { !it.closed && it.connected && it.recording && it.sendsAudio })
  }

  companion object {
    @Volatile private var initialized = false

    @JvmStatic
    fun initialize(options: InitializationOptions) {
      initialized = true
    }

    @JvmStatic fun builder() = Builder()
  }
}

class MediaConstraints {
  class KeyValuePair(val key: String, val value: String)

  @JvmField val mandatory = ArrayList<KeyValuePair>()
  @JvmField val optional = ArrayList<KeyValuePair>()
}

open class MediaSource internal constructor() {
  enum class State { INITIALIZING, LIVE, ENDED, MUTED }

  @Volatile private var state = State.LIVE
  fun state() = state

  open fun dispose() {
    state = State.ENDED
  }
}

class AudioSource internal constructor() : MediaSource()

class VideoSource internal constructor() : MediaSource() {
  val capturerObserver: CapturerObserver = object : CapturerObserver {
    override fun onCapturerStarted(success: Boolean) {}
    override fun onCapturerStopped() {}
    override fun onFrameCaptured(frame: VideoFrame) {}
  }
}

open class MediaStreamTrack internal constructor(private val id: String, private val kind: String) {
  enum class State { LIVE, ENDED }
  enum class MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

  @Volatile private var enabled = true
  @Volatile private var state = State.LIVE

  fun id() = id
  fun kind() = kind
  fun enabled() = enabled
  fun state() = state

  fun setEnabled(enable: Boolean): Boolean {
    enabled = enable
    return true
  }

  open fun dispose() {
    state = State.ENDED
  }

  companion object {
    const val AUDIO_TRACK_KIND = "audio"
    const val VIDEO_TRACK_KIND = "video"
  }
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id, AUDIO_TRACK_KIND) {
  fun setVolume(volume: Double) {}
}

class VideoTrack internal constructor(id: String) : MediaStreamTrack(id, VIDEO_TRACK_KIND) {
  private val sinks = CopyOnWriteArraySet<VideoSink>()

  fun addSink(sink: VideoSink) {
    sinks.add(sink)
  }

  fun removeSink(sink: VideoSink) {
    sinks.remove(sink)
  }
}

class MediaStream internal constructor(private val id: String) {
  @JvmField val audioTracks = ArrayList<AudioTrack>()
  @JvmField val videoTracks = ArrayList<VideoTrack>()
  fun getId() = id
}

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
  enum class Type {
    OFFER, PRANSWER, ANSWER, ROLLBACK;

    fun canonicalForm() = name.lowercase()

    companion object {
      @JvmStatic fun fromCanonicalForm(canonical: String) = valueOf(canonical.uppercase())
    }
  }
}

class IceCandidate(@JvmField val sdpMid: String?, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

class RtpParameters internal constructor(@JvmField val encodings: List<Encoding>) {
  class Encoding internal constructor(@JvmField var active: Boolean)
}

class RtpSender internal constructor() {
  @Volatile private var track: MediaStreamTrack? = null
  @Volatile private var encodings = listOf(true)
  internal var streamIds: List<String> = emptyList()
  internal var everUsed = false
  internal val active get() = encodings.all { it }

  fun track() = track

  /** A copy, as the SDK's is; setParameters applies it. */
  val parameters: RtpParameters get() = RtpParameters(encodings.map { RtpParameters.Encoding(it) })

  fun setParameters(parameters: RtpParameters): Boolean {
    encodings = parameters.encodings.map { it.active }
    return true
  }

  internal fun attach(next: MediaStreamTrack?, streams: List<String>) {
    track = next
    streamIds = streams
    everUsed = everUsed || next != null
  }
}

class RtpReceiver internal constructor() {
  @Volatile internal var track: MediaStreamTrack? = null
  fun track() = track
}

class RtpTransceiver internal constructor(internal val kind: String) {
  @Volatile var mid: String? = null
    internal set
  val sender = RtpSender()
  val receiver = RtpReceiver()
  val mediaType get() = if (kind == "video") MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO else MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
}

class DataChannel private constructor()

class IceCandidateErrorEvent private constructor()

class CandidatePairChangeEvent private constructor()

class RTCStats internal constructor(val timestampUs: Long, val type: String, val id: String, val members: Map<String, Any>)

class RTCStatsReport internal constructor(val timestampUs: Long, val statsMap: Map<String, RTCStats>)

fun interface RTCStatsCollectorCallback {
  fun onStatsDelivered(report: RTCStatsReport)
}
