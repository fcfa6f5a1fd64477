// Stand-in for the agent service on the far side of an agent room, which can't be had here
// (CallRooms starts one for each agent_call_start). It answers the caller's early offer, or offers
// itself, with a connection of the WebRTC stand-in; says it is ready and listening once that
// connection is up; and takes each turn of the room chat: a spoken phrase of the caller becomes a
// transcript line, and the agent thinks, speaks a reply built from the caller's words (a transcript
// line and its voice state), shows a snippet card about them and listens again. An action taken on
// a card is answered with a line about that card.
package backend

import com.corundumstudio.socketio.SocketIOClient
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class RoomAgent(
  private val roomToken: String,
  private val caller: SocketIOClient,
  private val callerRole: String,
  /** Writes a message into the room chat: content, metadata, role. */
  private val post: (String, Map<String, Any?>, String) -> Unit,
) {
  private val worker = Executors.newSingleThreadScheduledExecutor { Thread(it, "room-agent").apply { isDaemon = true } }
  private var pc: PeerConnection? = null
  private var ready = false
  private val cards = HashMap<String, String>()

  /** Starts the agent's side of the call: answers [offer], or offers when there is none. */
  fun start(offer: String?) = onWorker {
    val pc = connection()
    if (offer != null) {
      pc.setRemoteDescription(sdp(onSet = { pc.createAnswer(sdp(onCreate = { answer -> describe(pc, answer, "external_webrtc_answer") }), MediaConstraints()) }), SessionDescription(SessionDescription.Type.OFFER, offer))
    } else {
      val constraints = MediaConstraints().apply { mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true")) }
      pc.createOffer(sdp(onCreate = { description -> describe(pc, description, "external_webrtc_offer") }), constraints)
    }
  }

  /** A signal of the caller for the agent's connection. */
  fun signal(event: String, data: Map<*, *>) = onWorker {
    when (event) {
      "external_webrtc_answer" -> ((data["sdp"] as? Map<*, *>)?.get("sdp") as? String)?.let {
        pc?.setRemoteDescription(sdp(), SessionDescription(SessionDescription.Type.ANSWER, it))
      }
      "external_webrtc_ice" -> (data["candidate"] as? Map<*, *>)?.let { c ->
        pc?.addIceCandidate(IceCandidate(c["sdpMid"]?.toString(), (c["sdpMLineIndex"] as? Number)?.toInt() ?: 0, c["candidate"].toString()))
      }
    }
  }

  /** A message the caller wrote into the room chat, recorded as the call's turn: spoken ([voice]) or typed. */
  fun heard(text: String, voice: Boolean, clientMessageId: String?) = onWorker {
    post(text, mapOf("kind" to "transcript", "source" to if (voice) "voice" else "text", "client_message_id" to clientMessageId), callerRole)
    voiceState("thinking")
    val reply = "You said: $text. Here is what I found about it."
    post(reply, mapOf("kind" to "transcript", "source" to "voice"), "agent")
    voiceState("speaking", reply)
    val card = "card-" + (cards.size + 1)
    cards[card] = text
    post(reply, mapOf("kind" to "snippet", "snippet" to mapOf("id" to card, "type" to "info", "title" to text.replaceFirstChar(Char::uppercase), "subtitle" to "From the agent", "actions" to listOf(mapOf("id" to "details", "title" to "Details")))), "agent")
    // About as long as saying the reply takes.
    worker.schedule({ voiceState("listening") }, 60L * reply.split(' ').size, TimeUnit.MILLISECONDS)
  }

  /** An action the caller took on one of the agent's cards. */
  fun action(actionId: String, snippetId: String?) = onWorker {
    val about = cards[snippetId] ?: return@onWorker
    val reply = "$actionId: $about."
    post(reply, mapOf("kind" to "transcript", "source" to "voice"), "agent")
    voiceState("speaking", reply)
    worker.schedule({ voiceState("listening") }, 60L * reply.split(' ').size, TimeUnit.MILLISECONDS)
  }

  fun close() = onWorker {
    pc?.close()
    pc = null
    worker.shutdown()
  }

  private fun onWorker(block: () -> Unit) {
    if (!worker.isShutdown) worker.execute(block)
  }

  private fun connection(): PeerConnection = pc ?: run {
    // The caller's runtime has initialized the engine before it signals.
    val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
    val pc = factory.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), observer)!!
    pc.addTrack(factory.createAudioTrack("agent-voice", factory.createAudioSource(MediaConstraints())), listOf("agent"))
    pc.also { this.pc = it }
  }

  private fun describe(pc: PeerConnection, description: SessionDescription, event: String) {
    pc.setLocalDescription(sdp(onSet = {
      send(event, mapOf("roomToken" to roomToken, "sdp" to mapOf("type" to description.type.name.lowercase(), "sdp" to description.description)))
    }), description)
  }

  private fun voiceState(state: String, text: String? = null) =
    send("agent_voice_state", mapOf("roomToken" to roomToken, "state" to state, "text" to text, "full" to text, "at_ms" to System.currentTimeMillis()))

  private fun send(event: String, payload: Map<String, Any?>) = caller.sendEvent(event, payload)

  private fun sdp(onCreate: (SessionDescription) -> Unit = {}, onSet: () -> Unit = {}) = object : SdpObserver {
    override fun onCreateSuccess(description: SessionDescription) = onWorker { onCreate(description) }
    override fun onSetSuccess() = onWorker { onSet() }
    override fun onCreateFailure(error: String?) {}
    override fun onSetFailure(error: String?) {}
  }

  private val observer = object : PeerConnection.Observer {
    override fun onIceCandidate(candidate: IceCandidate?) {
      candidate ?: return
      send("external_webrtc_ice", mapOf("roomToken" to roomToken, "candidate" to mapOf("candidate" to candidate.sdp, "sdpMid" to candidate.sdpMid, "sdpMLineIndex" to candidate.sdpMLineIndex)))
    }

    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) = onWorker {
      if (state != PeerConnection.IceConnectionState.CONNECTED || ready) return@onWorker
      ready = true
      send("agent_call_state", mapOf("roomToken" to roomToken, "call" to mapOf("id" to roomToken, "state" to "ready")))
      voiceState("listening")
    }

    override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
    override fun onIceConnectionReceivingChange(receiving: Boolean) {}
    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}
    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
    override fun onAddStream(stream: MediaStream?) {}
    override fun onRemoveStream(stream: MediaStream?) {}
    override fun onDataChannel(dataChannel: DataChannel?) {}
    override fun onRenegotiationNeeded() {}
  }
}
