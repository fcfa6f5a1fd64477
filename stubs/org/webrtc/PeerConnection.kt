// Stand-in for org.webrtc.PeerConnection of the WebRTC Android SDK, whose native library is built for
// Android devices and cannot load on a desktop JVM. A plain media engine with the members the code
// calls: offers and answers are written from the connection's transceivers and parsed back, local
// candidates are gathered after setLocalDescription (host, plus srflx/relay for each STUN/TURN
// server of the configuration), and two connections in one JVM reach CONNECTED once both
// descriptions are set and a candidate of the other side is added. Remote tracks are reported; no
// media is carried. Callbacks run on one "webrtc-signaling" thread, as the SDK's do.
package org.webrtc

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class PeerConnection internal constructor(
  private val factory: PeerConnectionFactory,
  private val config: RTCConfiguration,
  private val observer: Observer,
) {
  enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
  enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
  enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
  enum class IceGatheringState { NEW, GATHERING, COMPLETE }
  enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
  enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

  class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
    class Builder internal constructor(private val urls: List<String>) {
      private var username = ""
      private var password = ""
      fun setUsername(value: String) = apply { username = value }
      fun setPassword(value: String) = apply { password = value }
      fun createIceServer() = IceServer(urls, username, password)
    }

    companion object {
      @JvmStatic fun builder(urls: List<String>) = Builder(urls)
    }
  }

  class RTCConfiguration(@JvmField val iceServers: List<IceServer>) {
    @JvmField var sdpSemantics = SdpSemantics.PLAN_B
    @JvmField var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
  }

  /** As in the SDK, the callbacks the SDK gives default bodies have them here too. */
  interface Observer {
    fun onSignalingChange(state: SignalingState?)
    fun onIceConnectionChange(state: IceConnectionState?)
    fun onStandardizedIceConnectionChange(state: IceConnectionState?) {}
    fun onConnectionChange(state: PeerConnectionState?) {}
    fun onIceConnectionReceivingChange(receiving: Boolean)
    fun onIceGatheringChange(state: IceGatheringState?)
    fun onIceCandidate(candidate: IceCandidate?)
    fun onIceCandidateError(event: IceCandidateErrorEvent?) {}
    fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?)
    fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent?) {}
    fun onAddStream(stream: MediaStream?)
    fun onRemoveStream(stream: MediaStream?)
    fun onDataChannel(dataChannel: DataChannel?)
    fun onRenegotiationNeeded()
    fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) {}
    fun onRemoveTrack(receiver: RtpReceiver?) {}
    fun onTrack(transceiver: RtpTransceiver?) {}
  }

  private val port = Loopback.ports.incrementAndGet()
  private val ufrag = UUID.randomUUID().toString().take(8)
  private val sessionId = System.nanoTime()
  private var version = 1
  private val transceivers = CopyOnWriteArrayList<RtpTransceiver>()
  private val localCandidates = ArrayList<String>()
  private val remotePeers = LinkedHashSet<PeerConnection>()
  // The descriptions in force once STABLE, and the ones set since.
  private var stableLocal: SessionDescription? = null
  private var stableRemote: SessionDescription? = null
  @Volatile private var local: SessionDescription? = null
  @Volatile private var remote: SessionDescription? = null
  @Volatile private var remoteUfrag: String? = null
  @Volatile private var signaling = SignalingState.STABLE
  @Volatile private var ice = IceConnectionState.NEW
  @Volatile private var gathering = IceGatheringState.NEW
  @Volatile internal var recording = true
    private set
  @Volatile private var connectedAtMs = 0L

  internal val closed get() = signaling == SignalingState.CLOSED
  internal val connected get() = ice == IceConnectionState.CONNECTED
  internal val sendsAudio: Boolean
    get() = transceivers.any { t -> t.sender.track()?.let { it.kind() == "audio" && it.enabled() } == true && t.sender.active }

  init {
    Loopback.byPort[port] = this
  }

  // ---- negotiation ----

  fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = run {
    if (closed) return@run observer.onCreateFailure("closed")
    for (kind in listOf("audio", "video")) {
      val wanted = constraints.mandatory.any { it.key.equals("OfferToReceive${kind.replaceFirstChar(Char::uppercase)}", true) && it.value == "true" }
      if (wanted && transceivers.none { it.kind == kind }) transceivers.add(RtpTransceiver(kind))
    }
    var next = transceivers.mapNotNull { it.mid?.toIntOrNull() }.maxOrNull()?.plus(1) ?: 0
    transceivers.filter { it.mid == null }.forEach { it.mid = (next++).toString() }
    observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, write(transceivers.map { it to direction(it, null) }, "actpass")))
  }

  fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) = run {
    val offer = remote
    if (signaling != SignalingState.HAVE_REMOTE_OFFER || offer == null) return@run observer.onCreateFailure("Called in wrong state: $signaling")
    val sections = Sdp.sections(offer.description).mapNotNull { s -> transceivers.firstOrNull { it.mid == s.mid }?.let { it to direction(it, s.direction) } }
    observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, write(sections, "active")))
  }

  fun setLocalDescription(observer: SdpObserver, description: SessionDescription) = run {
    val next = when (description.type) {
      SessionDescription.Type.OFFER -> SignalingState.HAVE_LOCAL_OFFER.takeIf { signaling == SignalingState.STABLE || signaling == SignalingState.HAVE_LOCAL_OFFER }
      SessionDescription.Type.ANSWER, SessionDescription.Type.PRANSWER -> SignalingState.STABLE.takeIf { signaling == SignalingState.HAVE_REMOTE_OFFER }
      SessionDescription.Type.ROLLBACK -> SignalingState.STABLE.takeIf { signaling != SignalingState.CLOSED }
    } ?: return@run observer.onSetFailure("Called in wrong state: $signaling")
    if (description.type == SessionDescription.Type.ROLLBACK) {
      local = stableLocal
      remote = stableRemote
      // Transceivers that only the rolled-back offer gave a mid lose it again.
      val kept = listOfNotNull(local, remote).flatMap { Sdp.sections(it.description) }.map { it.mid }
      transceivers.filter { it.mid !in kept }.forEach { it.mid = null }
    } else {
      local = description
    }
    changeSignaling(next)
    observer.onSetSuccess()
    // A rollback is followed by the remote offer it made way for; the answer settles negotiation.
    if (description.type == SessionDescription.Type.ROLLBACK) return@run
    gather()
    afterStable()
  }

  fun setRemoteDescription(observer: SdpObserver, description: SessionDescription) = run {
    val next = when (description.type) {
      SessionDescription.Type.OFFER -> SignalingState.HAVE_REMOTE_OFFER.takeIf { signaling == SignalingState.STABLE || signaling == SignalingState.HAVE_REMOTE_OFFER }
      SessionDescription.Type.ANSWER, SessionDescription.Type.PRANSWER -> SignalingState.STABLE.takeIf { signaling == SignalingState.HAVE_LOCAL_OFFER }
      SessionDescription.Type.ROLLBACK -> null
    } ?: return@run observer.onSetFailure("Called in wrong state: $signaling")
    val sections = Sdp.sections(description.description)
    if (sections.isEmpty()) return@run observer.onSetFailure("Failed to parse SessionDescription")
    remote = description
    remoteUfrag = Sdp.attribute(description.description, "ice-ufrag")
    for (section in sections) {
      val transceiver = transceivers.firstOrNull { it.mid == section.mid }
        ?: transceivers.firstOrNull { it.mid == null && it.kind == section.kind && description.type == SessionDescription.Type.OFFER }
        ?: RtpTransceiver(section.kind).takeIf { description.type == SessionDescription.Type.OFFER }?.also { transceivers.add(it) }
        ?: continue
      transceiver.mid = section.mid
      val trackId = section.trackId?.takeIf { section.direction == "sendrecv" || section.direction == "sendonly" }
      if (trackId != null && transceiver.receiver.track()?.id() != trackId) {
        val track = if (section.kind == "video") VideoTrack(trackId) else AudioTrack(trackId)
        transceiver.receiver.track = track
        val stream = MediaStream(section.streamId ?: "-").also { if (track is VideoTrack) it.videoTracks.add(track) else it.audioTracks.add(track as AudioTrack) }
        this.observer.onTrack(transceiver)
        this.observer.onAddTrack(transceiver.receiver, arrayOf(stream))
      }
    }
    Sdp.candidates(description.description).forEach(::addRemoteCandidate)
    changeSignaling(next)
    observer.onSetSuccess()
    afterStable()
  }

  val localDescription: SessionDescription?
    get() = local?.let { SessionDescription(it.type, it.description + synchronized(localCandidates) { localCandidates.joinToString("") { "a=$it\r\n" } }) }

  val remoteDescription: SessionDescription? get() = remote

  fun addIceCandidate(candidate: IceCandidate): Boolean {
    if (remote == null || closed) return false
    run { addRemoteCandidate(candidate.sdp) }
    return true
  }

  fun signalingState() = signaling

  fun iceConnectionState() = ice

  fun connectionState() = when (ice) {
    IceConnectionState.NEW -> PeerConnectionState.NEW
    IceConnectionState.CHECKING -> PeerConnectionState.CONNECTING
    IceConnectionState.CONNECTED, IceConnectionState.COMPLETED -> PeerConnectionState.CONNECTED
    IceConnectionState.DISCONNECTED -> PeerConnectionState.DISCONNECTED
    IceConnectionState.FAILED -> PeerConnectionState.FAILED
    IceConnectionState.CLOSED -> PeerConnectionState.CLOSED
  }

  fun iceGatheringState() = gathering

  // ---- tracks ----

  fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender {
    val transceiver = transceivers.firstOrNull { it.kind == track.kind() && it.sender.track() == null && !it.sender.everUsed }
      ?: RtpTransceiver(track.kind()).also { transceivers.add(it) }
    transceiver.sender.attach(track, streamIds)
    run { negotiationNeeded() }
    return transceiver.sender
  }

  fun removeTrack(sender: RtpSender): Boolean {
    sender.attach(null, sender.streamIds)
    run { negotiationNeeded() }
    return true
  }

  fun getTransceivers(): List<RtpTransceiver> = transceivers.toList()

  fun setAudioRecording(recording: Boolean) {
    this.recording = recording
    run { factory.mediaChanged() }
  }

  fun getStats(callback: RTCStatsCollectorCallback) = run {
    val now = System.currentTimeMillis()
    // About 50 packets a second come in while the other side is connected and sends audio.
    val packets = remotePeers.filter { connected && it.connected && it.sendsAudio }.sumOf { (now - maxOf(connectedAtMs, it.connectedAtMs)) / 20 }
    val inbound = RTCStats(now * 1000, "inbound-rtp", "inbound-audio", mapOf("kind" to "audio", "packetsReceived" to packets, "audioLevel" to 0.0))
    callback.onStatsDelivered(RTCStatsReport(now * 1000, mapOf(inbound.id to inbound)))
  }

  fun close() {
    if (closed) return
    Loopback.byPort.remove(port)
    signaling = SignalingState.CLOSED
    ice = IceConnectionState.CLOSED
    Loopback.thread.execute {
      factory.mediaChanged()
      Loopback.byPort.values.forEach { it.lostPeer(this) }
    }
  }

  fun dispose() = close()

  // ---- engine ----

  private fun run(block: () -> Unit) {
    Loopback.thread.execute { if (!closed) block() }
  }

  private fun changeSignaling(next: SignalingState) {
    if (next == signaling) return
    signaling = next
    if (next == SignalingState.STABLE) {
      stableLocal = local
      stableRemote = remote
    }
    observer.onSignalingChange(next)
  }

  /** Whether a sending track is missing from the descriptions in force. */
  private fun negotiationNeeded() {
    if (signaling != SignalingState.STABLE) return
    val sent = Sdp.sections(stableLocal?.description.orEmpty()).mapNotNull { it.trackId }.toSet()
    if (transceivers.any { t -> t.mid == null || t.sender.track()?.id().let { it != null && it !in sent } }) observer.onRenegotiationNeeded()
  }

  private fun afterStable() {
    if (signaling != SignalingState.STABLE) return
    negotiationNeeded()
    Loopback.byPort.values.forEach { it.checkConnectivity() }
  }

  private fun direction(transceiver: RtpTransceiver, remoteDirection: String?): String {
    val send = transceiver.sender.track() != null && remoteDirection != "sendonly" && remoteDirection != "inactive"
    val receive = remoteDirection == null || remoteDirection == "sendrecv" || remoteDirection == "sendonly"
    return when {
      send && receive -> "sendrecv"
      send -> "sendonly"
      receive -> "recvonly"
      else -> "inactive"
    }
  }

  private fun write(sections: List<Pair<RtpTransceiver, String>>, setup: String): String {
    val sdp = StringBuilder("v=0\r\no=- $sessionId ${version++} IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
    sdp.append("a=group:BUNDLE ${sections.joinToString(" ") { it.first.mid.orEmpty() }}\r\na=ice-ufrag:$ufrag\r\na=ice-pwd:${ufrag.reversed()}\r\n")
    for ((transceiver, direction) in sections) {
      val (payload, codec) = if (transceiver.kind == "video") 96 to "VP8/90000" else 111 to "opus/48000/2"
      sdp.append("m=${transceiver.kind} 9 UDP/TLS/RTP/SAVPF $payload\r\nc=IN IP4 0.0.0.0\r\na=setup:$setup\r\na=mid:${transceiver.mid}\r\na=$direction\r\n")
      transceiver.sender.track()?.takeIf { direction.startsWith("send") }?.let { sdp.append("a=msid:${transceiver.sender.streamIds.firstOrNull() ?: "-"} ${it.id()}\r\n") }
      sdp.append("a=rtpmap:$payload $codec\r\n")
    }
    return sdp.toString()
  }

  private fun gather() {
    if (gathering != IceGatheringState.NEW) return
    gathering = IceGatheringState.GATHERING
    observer.onIceGatheringChange(gathering)
    val lines = mutableListOf("1 1 udp 2122260223 127.0.0.1 $port typ host")
    for (server in config.iceServers) for (url in server.urls) {
      val host = url.substringAfter(':').substringBefore('?').substringBefore(':')
      when {
        url.startsWith("stun:") -> lines.add("2 1 udp 1686052607 $host $port typ srflx raddr 127.0.0.1 rport $port")
        url.startsWith("turn:") && server.username.isNotEmpty() && server.password.isNotEmpty() ->
          lines.add("3 1 udp 41885439 $host $port typ relay raddr 127.0.0.1 rport $port")
      }
    }
    lines.forEachIndexed { index, line ->
      Loopback.thread.schedule({
        if (closed) return@schedule
        val candidate = "candidate:$line generation 0 ufrag $ufrag"
        synchronized(localCandidates) { localCandidates.add(candidate) }
        observer.onIceCandidate(IceCandidate("0", 0, candidate))
        if (index == lines.lastIndex && config.continualGatheringPolicy == ContinualGatheringPolicy.GATHER_ONCE) {
          gathering = IceGatheringState.COMPLETE
          observer.onIceGatheringChange(gathering)
        }
      }, 10L * (index + 1), TimeUnit.MILLISECONDS)
    }
  }

  private fun addRemoteCandidate(line: String) {
    val parts = line.trim().removePrefix("a=").split(' ')
    val peer = parts.getOrNull(5)?.toIntOrNull()?.let { Loopback.byPort[it] } ?: return
    remotePeers.add(peer)
    checkConnectivity()
  }

  /** Connected once both descriptions are in force and a remote candidate reaches a connection that holds ours. */
  private fun checkConnectivity() {
    if (closed || connected || signaling != SignalingState.STABLE || stableLocal == null || stableRemote == null) return
    if (remotePeers.none { !it.closed && it.ufrag == remoteUfrag && it.remoteUfrag == ufrag }) return
    connectedAtMs = System.currentTimeMillis()
    changeIce(IceConnectionState.CHECKING)
    changeIce(IceConnectionState.CONNECTED)
    factory.mediaChanged()
  }

  private fun lostPeer(peer: PeerConnection) {
    if (peer in remotePeers && connected && remotePeers.none { !it.closed }) changeIce(IceConnectionState.DISCONNECTED)
  }

  private fun changeIce(next: IceConnectionState) {
    ice = next
    observer.onIceConnectionChange(next)
    observer.onStandardizedIceConnectionChange(next)
    observer.onConnectionChange(connectionState())
  }

  private object Sdp {
    class Section(val kind: String, val mid: String?, val direction: String, val streamId: String?, val trackId: String?)

    fun sections(sdp: String): List<Section> = sdp.split("\r\nm=").drop(1).map { block ->
      val lines = block.split("\r\n")
      val msid = attribute(block, "msid")?.split(' ')
      Section(
        lines.first().substringBefore(' '),
        attribute(block, "mid"),
        lines.firstOrNull { it in setOf("a=sendrecv", "a=sendonly", "a=recvonly", "a=inactive") }?.removePrefix("a=") ?: "sendrecv",
        msid?.getOrNull(0),
        msid?.getOrNull(1),
      )
    }

    fun attribute(text: String, name: String): String? =
      text.split("\r\n").firstOrNull { it.startsWith("a=$name:") }?.substringAfter(':')

    fun candidates(sdp: String) = sdp.split("\r\n").filter { it.startsWith("a=candidate:") }
  }

  private object Loopback {
    val ports = AtomicInteger(50000)
    val byPort = ConcurrentHashMap<Int, PeerConnection>()
    val thread: ScheduledExecutorService =
      Executors.newSingleThreadScheduledExecutor { Thread(it, "webrtc-signaling").apply { isDaemon = true } }
  }
}
