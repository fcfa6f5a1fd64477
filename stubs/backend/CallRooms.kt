// Stand-in for the call signaling of the app's backend, which can't be had here: tenant call rooms
// on the chat server's socket.io (ChatBackend) and its ICE servers over HTTP on the same port, for
// the events the SDK's call signaling emits and expects. A room has a caller and a callee
// participant token; the server checks joins, tells both sides when the other is ready, relays
// offers, answers, candidates, media state and group signals between them, keeps holds, ends the
// room for the other side, stops ring watches once a device answers, and answers agent call and
// desk transfer requests, and keeps each room's group call (its state, a directory it was given, add
// and transfer). An agent room's agent (RoomAgent) is the other side of its caller. A run creates rooms with createRoom and sends server-side events with
// sendToRoom.
package backend

import com.corundumstudio.socketio.AckRequest
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.QueryStringDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class CallRooms internal constructor(
  private val server: SocketIOServer,
  /** Writes into a room chat as the server's side: room token, content, metadata, role. */
  private val post: (String, String, Map<String, Any?>, String) -> Unit,
) {
  class Room internal constructor(val roomToken: String, val callerToken: String, val calleeToken: String, val agent: Boolean) {
    internal val members = HashMap<String, SocketIOClient>()
    internal val watchers = ArrayList<SocketIOClient>()
    internal val microphone = HashMap<String, Boolean>()
    internal var transfer: Map<String, Any?>? = null
    /** What each side sent to the other, in order: (role, event, payload). */
    val signals = CopyOnWriteArrayList<Triple<String, String, Map<*, *>>>()
    /** Each side's hold as its client reported it, by role. */
    val holds = ConcurrentHashMap<String, Boolean>()
    /** Desk transfer targets the room offers ({id, kind, label}). */
    val deskTargets = ArrayList<Map<String, Any?>>()
    /** The group call's participants as the server keeps them ({peer, kind, display_name, status, hold, …}). */
    val group = CopyOnWriteArrayList<MutableMap<String, Any?>>()
    /** The directory that add and transfer pick from: sections {title, items: [{id, name, kind, …}]}. */
    val directory = ArrayList<Map<String, Any?>>()
    internal var groupActive = false
    internal var groupTransfer: Map<String, Any?>? = null
    @Volatile var endReason: String? = null
      internal set
    @Volatile internal var peer: RoomAgent? = null
  }

  private val rooms = ConcurrentHashMap<String, Room>()
  private val turnSecret = UUID.randomUUID().toString().toByteArray()

  init {
    on("external_join_room") { client, data, _ -> join(client, data) }
    listOf("external_webrtc_offer", "external_webrtc_answer", "external_webrtc_ice").forEach { event ->
      on(event) { client, data, _ -> relay(client, event, data, event, data) }
    }
    on("external_media_state") { client, data, _ ->
      (data["microphone"] as? Boolean)?.let { microphone -> member(client)?.let { (room, role) -> room.microphone[role] = microphone } }
      relay(client, "external_media_state", data, "external_peer_media_state", mapOf("microphone" to data["microphone"]))
    }
    on("external_call_finish") { client, data, _ -> room(client)?.let { end(it, data["reason"]?.toString() ?: "ended", client) } }
    on("external_leave_room") { client, _, _ -> leave(client, ended = true) }
    on("external_group_signal") { client, data, _ ->
      val (room, role) = member(client) ?: return@on
      room.signals.add(Triple(role, "external_group_signal", data))
      room.members[data["to"]?.toString()]?.sendEvent("external_group_signal", HashMap<Any?, Any?>(data).apply { put("from", role) })
    }
    on("agent_call_prepare") { _, data, _ -> participant(data)?.let { (room, role) -> room.signals.add(Triple(role, "agent_call_prepare", data)) } }
    on("agent_call_hold") { _, data, _ -> participant(data)?.let { (room, role) -> room.holds[role] = data["held"] == true } }
    on("agent_call_start") { client, data, ack -> ack.sendAckData(startAgent(client, data)) }
    on("external_desk_transfer") { client, data, ack -> ack.sendAckData(deskTransfer(client, data)) }
    on("external_group_action") { client, data, _ -> groupAction(client, data) }
    server.addDisconnectListener { client -> synchronized(this) { leave(client, ended = false) } }
  }

  /** A new room with fresh tokens; [agent] rooms take agent calls. */
  fun createRoom(agent: Boolean = false): Room =
    Room(token(), token(), token(), agent).also { rooms[it.roomToken] = it }

  fun room(roomToken: String): Room? = rooms[roomToken]

  /** Sends [event] from the server to the room's side [role], or to everyone in it. */
  @Synchronized
  fun sendToRoom(roomToken: String, event: String, payload: Map<String, Any?>, role: String? = null) {
    rooms[roomToken]?.members?.filterKeys { role == null || it == role }?.values?.forEach { it.sendEvent(event, payload) }
  }

  /** Sets the room's group participants and sends each member the room's group state. */
  @Synchronized
  fun setGroup(roomToken: String, participants: List<Map<String, Any?>>) {
    val room = rooms[roomToken] ?: return
    room.group.clear()
    participants.forEach { room.group += HashMap(it) }
    sendGroupState(room)
  }

  private fun groupState(room: Room, me: String) = mapOf(
    "roomToken" to room.roomToken, "active" to room.groupActive, "me" to me, "participants" to room.group.toList(), "transfer" to room.groupTransfer,
  )

  private fun sendGroupState(room: Room) = room.members.forEach { (role, member) -> member.sendEvent("external_group_state", groupState(room, role)) }

  /**
   * The directory for "peers"; "add" and "transfer" invite the directory's person into the group,
   * which becomes active; a transfer holds the others on the line while the person is called.
   */
  private fun groupAction(client: SocketIOClient, data: Map<*, *>) {
    val (room, role) = member(client) ?: return
    val action = data["action"]
    if (action == "peers") return client.sendEvent("external_group_peers", mapOf("mode" to data["mode"], "sections" to room.directory))
    if (action != "add" && action != "transfer") return
    val error = { code: String -> client.sendEvent("external_group_error", mapOf("error" to code)) }
    // A group call takes four people.
    if (room.group.count { (it["status"] ?: "joined") in listOf("joined", "invited") } >= 4) return error("room_full")
    val person = room.directory.flatMap { it["items"] as List<*> }.map { it as Map<*, *> }.firstOrNull { it["id"] == data["external_user_id"] }
      ?: return error("invite_forbidden")
    val peer = "g${room.group.size}"
    val transfer = action == "transfer"
    if (transfer) {
      val held = room.group.filter { it["peer"] != role && (it["status"] ?: "joined") == "joined" }.onEach { it["hold"] = true }.map { it["peer"] }
      room.groupTransfer = mapOf("from" to role, "to" to peer, "held" to held)
    }
    room.group += hashMapOf(
      "peer" to peer, "external_user_id" to person["id"], "display_name" to person["name"], "kind" to person["kind"],
      "status" to "invited", "transfer" to transfer, "order_id" to data["order_id"],
    )
    room.groupActive = true
    sendGroupState(room)
  }

  private fun on(event: String, handler: (SocketIOClient, Map<*, *>, AckRequest) -> Unit) {
    server.addEventListener(event, Map::class.java) { client, data, ack -> synchronized(this) { handler(client, data, ack) } }
  }

  private fun join(client: SocketIOClient, data: Map<*, *>) {
    val (room, role) = participant(data) ?: return client.sendEvent("external_error", mapOf("code" to joinError(data)))
    room.endReason?.let { return client.sendEvent("external_room_ended", mapOf("reason" to it)) }
    client.set("room", room.roomToken)
    client.set("role", role)
    client.set("clientId", data["clientId"]?.toString())
    if (data["watch"] == true) {
      room.watchers.add(client)
      return client.sendEvent("external_join_success", mapOf("watch" to true, "role" to role))
    }
    // A device that answers ends the ring watches of its side: its own with the join, the
    // others' as answered elsewhere.
    room.watchers.filter { it.get<String>("role") == role }.forEach { watcher ->
      if (watcher.get<String>("clientId") == data["clientId"]?.toString()) watcher.sendEvent("external_join_success", mapOf("watch" to false))
      else watcher.sendEvent("external_call_answered_elsewhere", emptyMap<String, Any>())
    }
    room.members[role] = client
    client.sendEvent("external_join_success", mapOf("role" to role))
    if (room.group.isNotEmpty()) client.sendEvent("external_group_state", groupState(room, role))
    val both = room.members.size == 2
    room.members.forEach { (memberRole, member) ->
      member.sendEvent("external_room_status", mapOf("status" to if (both) "connected" else "waiting"))
      val peer = if (memberRole == "caller") "callee" else "caller"
      if (both) member.sendEvent("external_peer_ready", mapOf("shouldOffer" to (memberRole == "caller")) + room.microphone[peer].let { if (it == null) emptyMap() else mapOf("microphone" to it) })
    }
  }

  /** What a participant wrote into its room's chat, for the room's agent. */
  internal fun heard(data: Map<*, *>, content: String) {
    val metadata = data["metadata"] as? Map<*, *>
    participant(data)?.first?.peer?.heard(content, metadata?.get("source") == "voice", metadata?.get("client_message_id")?.toString())
  }

  /** An agent_action a participant took on a card of its room's agent. */
  internal fun action(data: Map<*, *>) {
    participant(data)?.first?.peer?.action(data["actionId"].toString(), data["snippetId"]?.toString())
  }

  private fun joinError(data: Map<*, *>): String = when {
    data["roomToken"]?.toString().isNullOrBlank() || data["participantToken"]?.toString().isNullOrBlank() -> "room_token_and_token_required"
    rooms[data["roomToken"].toString()] == null -> "join_failed"
    else -> "invalid_participant_token"
  }

  /** The room and the role that the payload's tokens name. */
  private fun participant(data: Map<*, *>): Pair<Room, String>? {
    val room = data["roomToken"]?.toString()?.let(rooms::get) ?: return null
    return when (data["participantToken"]?.toString()) {
      room.callerToken -> room to "caller"
      room.calleeToken -> room to "callee"
      else -> null
    }
  }

  private fun room(client: SocketIOClient): Room? = client.get<String>("room")?.let(rooms::get)

  private fun member(client: SocketIOClient): Pair<Room, String>? {
    val room = room(client) ?: return null
    val role = client.get<String>("role") ?: return null
    return if (room.members[role] === client) room to role else null
  }

  /** Keeps what a member sent and hands it to the other side of its room. */
  private fun relay(client: SocketIOClient, event: String, data: Map<*, *>, out: String, payload: Map<*, *>) {
    val (room, role) = member(client) ?: return
    room.signals.add(Triple(role, event, data))
    room.peer?.let { return it.signal(event, data) }
    room.members[if (role == "caller") "callee" else "caller"]?.sendEvent(out, payload)
  }

  private fun end(room: Room, reason: String, by: SocketIOClient) {
    if (room.endReason != null) return
    room.endReason = reason
    room.peer?.close()
    (room.members.values + room.watchers).filter { it !== by }.forEach { it.sendEvent("external_room_ended", mapOf("reason" to reason)) }
  }

  /** A member that leaves ends the room; one whose socket dropped may join again. */
  private fun leave(client: SocketIOClient, ended: Boolean) {
    val room = room(client) ?: return
    room.watchers.remove(client)
    val (_, role) = member(client) ?: return
    room.members.remove(role)
    if (ended) end(room, "left", client)
  }

  private fun startAgent(client: SocketIOClient, data: Map<*, *>): Map<String, Any?> {
    val (room, role) = participant(data) ?: return mapOf("ok" to false, "error" to "join_failed")
    if (!room.agent) return mapOf("ok" to false, "error" to "agent_not_active")
    room.signals.add(Triple(role, "agent_call_start", data))
    val agent = mapOf("voice_ui" to data["ui"])
    val peer = RoomAgent(room.roomToken, client, role) { content, metadata, from -> post(room.roomToken, content, metadata, from) }
    room.peer?.close()
    room.peer = peer
    // An offer comes with its join, which the start performs; the agent answers it, or offers.
    val offer = (data["offer"] as? Map<*, *>)?.get("sdp") as? String
    peer.start(offer)
    val join = data["join"] as? Map<*, *> ?: return mapOf("ok" to true, "agent" to agent)
    join(client, HashMap<Any?, Any?>(join).apply { put("roomToken", data["roomToken"]); put("participantToken", data["participantToken"]) })
    return mapOf("ok" to true, "agent" to agent, "join" to "accepted")
  }

  private fun deskTransfer(client: SocketIOClient, data: Map<*, *>): Map<String, Any?> {
    val (room, _) = member(client) ?: return mapOf("success" to false, "error" to "not_in_room")
    return when (data["action"]) {
      "targets" -> mapOf("success" to true, "targets" to room.deskTargets, "transfer" to room.transfer)
      "start" -> {
        val target = room.deskTargets.firstOrNull { it["id"] == data["target"] } ?: return mapOf("success" to false, "error" to "target_unknown")
        room.transfer = mapOf("id" to token(), "status" to "ringing", "target" to target)
        mapOf("success" to true, "transfer" to room.transfer)
      }
      "cancel" -> {
        if (room.transfer?.get("id") == data["transfer_id"]) room.transfer = null
        mapOf("success" to true)
      }
      else -> mapOf("success" to false, "error" to "unknown_action")
    }
  }

  private fun token() = UUID.randomUUID().toString().replace("-", "").take(20)

  /**
   * GET /api/webrtc/ice: this host's STUN server and a TURN server with credentials for an hour,
   * as TURN's REST API issues them (user "<expiry>:<name>", password HMAC-SHA1 of it).
   */
  internal inner class IceServers : SimpleChannelInboundHandler<FullHttpRequest>(false) {
    override fun channelRead0(ctx: ChannelHandlerContext, request: FullHttpRequest) {
      if (QueryStringDecoder(request.uri()).path() != "/api/webrtc/ice") return run { ctx.fireChannelRead(request) }
      val host = request.headers().get("Host")?.substringBefore(':') ?: "localhost"
      val username = "${System.currentTimeMillis() / 1000 + 3600}:sozv"
      val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(turnSecret, "HmacSHA1")) }
      val body = JSONObject().put(
        "iceServers",
        JSONArray()
          .put(JSONObject().put("urls", JSONArray().put("stun:$host:3478")))
          .put(JSONObject().put("urls", "turn:$host:3478").put("username", username)
            .put("credential", Base64.getEncoder().encodeToString(mac.doFinal(username.toByteArray())))),
      ).toString().toByteArray()
      request.release()
      val response = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, Unpooled.wrappedBuffer(body))
      response.headers().set("Content-Type", "application/json").set("Content-Length", body.size)
      ctx.channel().writeAndFlush(response).addListener(ChannelFutureListener.CLOSE)
    }
  }
}
