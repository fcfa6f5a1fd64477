// Stand-in for the chat server, which can't be had here: the socket.io events that the SDK's chat
// sockets (SocketIoSendSocket and the headless sender, SozvChatSocketSession, live location) emit
// and expect. It runs in this JVM on 127.0.0.1 at an ephemeral port and keeps each chat's messages
// in memory; hand its url to the SDK as the chat's socketUrl. It also serves the call signaling
// (calls, see CallRooms), whose url is a call's apiBaseUrl.
package backend

import com.corundumstudio.socketio.AckRequest
import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOChannelInitializer
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import com.corundumstudio.socketio.scheduler.CancelableScheduler
import io.netty.channel.ChannelPipeline
import java.net.ServerSocket
import java.time.Instant

class ChatBackend : AutoCloseable {
  private val port = ServerSocket(0).use { it.localPort }
  private val server = SocketIOServer(Configuration().apply { hostname = "127.0.0.1"; port = this@ChatBackend.port; isAllowCustomRequests = true })
  /** Session token -> the user it was issued to. */
  private val sessions = HashMap<String, Long>()
  private val chats = HashMap<String, MutableList<Map<String, Any?>>>()
  private val agentContexts = HashMap<String, Any?>()
  private val agentActions = ArrayList<Map<*, *>>()
  private var lastId = 0L

  val url = "http://127.0.0.1:$port"
  val calls = CallRooms(server) { roomToken, content, metadata, role -> post(roomToken, content, metadata, role) }

  init {
    // The call API's HTTP requests are answered on the socket.io port, before its wrong-url reply.
    // The server's own initializer goes unused; its timer is stopped so that it is not leaked.
    val unused = SocketIOServer::class.java.getDeclaredField("pipelineFactory").also { it.isAccessible = true }.get(server)
    (SocketIOChannelInitializer::class.java.getDeclaredField("scheduler").also { it.isAccessible = true }.get(unused) as CancelableScheduler).shutdown()
    server.setPipelineFactory(object : SocketIOChannelInitializer() {
      override fun addSocketioHandlers(pipeline: ChannelPipeline) {
        super.addSocketioHandlers(pipeline)
        pipeline.addBefore(WRONG_URL_HANDLER, "callApi", calls.IceServers())
      }
    })
    on("join_user_room") { client, data, _ -> joinUserRoom(client, data) }
    on("direct_chat_join") { client, data, _ -> joinChat(client, data) }
    on("direct_chat_send") { client, data, ack -> ack.sendAckData(send(client, data)) }
    on("direct_chat_live_location") { client, data, _ -> relayLiveLocation(client, data) }
    on("agent_context") { _, data, _ -> agentContexts[data["roomToken"].toString()] = data["context"] }
    on("agent_action") { _, data, _ ->
      agentActions.add(data)
      calls.action(data)
    }
    server.start()
  }

  /** Signs [userId] in: join_user_room must present [token] for that user. */
  @Synchronized
  fun addSession(token: String, userId: Long) {
    sessions[token] = userId
  }

  /**
   * Writes a message into the room chat of [roomToken] as the server's own side does (the agent or
   * an operator): stored with the next id, dated [createdAtMs], relayed to the room.
   */
  @Synchronized
  fun post(roomToken: String, content: String, metadata: Map<String, Any?>, role: String = "agent", createdAtMs: Long = System.currentTimeMillis()): Long {
    val key = "room:$roomToken"
    val message = mapOf("id" to ++lastId, "content" to content, "role" to role, "created_at" to Instant.ofEpochMilli(createdAtMs).toString(), "metadata" to metadata)
    chats.getOrPut(key) { ArrayList() }.add(message)
    server.getRoomOperations(key).sendEvent("direct_chat_message", mapOf("message" to message))
    return lastId
  }

  /** The agent_action events the chat sockets sent, oldest first. */
  @Synchronized
  fun agentActions(): List<Map<*, *>> = agentActions.toList()

  override fun close() = server.stop()

  private fun on(event: String, handler: (SocketIOClient, Map<*, *>, AckRequest) -> Unit) {
    // Netty runs listeners on several threads; the chat state is guarded by this instance.
    server.addEventListener(event, Map::class.java) { client, data, ack -> synchronized(this) { handler(client, data, ack) } }
  }

  private fun joinUserRoom(client: SocketIOClient, data: Map<*, *>) {
    val userId = long(data["userId"])
    val token = data["sessionToken"]?.toString()?.trim().orEmpty()
    val error = when {
      token.isEmpty() -> "session_required"
      token !in sessions -> "session_invalid"
      sessions[token] != userId -> "session_user_mismatch"
      else -> null
    }
    if (error != null) return client.sendEvent("user_room_error", mapOf("error" to error))
    client.set("userId", userId)
    client.joinRoom("user:$userId")
    client.sendEvent("user_profile", mapOf("userId" to userId))
  }

  /**
   * The chat a payload names: a room by its tokens, or the direct chat of two users, which only
   * the socket signed in as the first of them may reach. Null with an error code otherwise.
   */
  private fun chatKey(client: SocketIOClient, data: Map<*, *>): Pair<String?, String?> {
    val roomToken = data["roomToken"]?.toString().orEmpty()
    if (roomToken.isNotBlank() && !data["participantToken"]?.toString().isNullOrBlank()) return "room:$roomToken" to null
    val userId = long(data["userId"])
    val contactUserId = long(data["contactUserId"])
    if (userId <= 0 || contactUserId <= 0 || userId == contactUserId) return null to "chat_target_required"
    if (client.get<Long>("userId") != userId) return null to "session_required"
    return "direct:${minOf(userId, contactUserId)}:${maxOf(userId, contactUserId)}" to null
  }

  private fun joinChat(client: SocketIOClient, data: Map<*, *>) {
    val (key, error) = chatKey(client, data)
    if (key == null) return client.sendEvent("direct_chat_error", mapOf("error" to error))
    client.joinRoom(key)
    client.set("chat", key)
    val messages = chats[key].orEmpty()
    val limit = long(data["limit"]).toInt().takeIf { it > 0 } ?: messages.size
    client.sendEvent("direct_chat_history", mapOf("messages" to messages.takeLast(limit)))
  }

  private fun send(client: SocketIOClient, data: Map<*, *>): Map<String, Any?> {
    val (key, error) = chatKey(client, data)
    if (key == null) return mapOf("ok" to false, "error" to error)
    val content = data["content"]?.toString()?.trim().orEmpty()
    if (content.isEmpty()) return mapOf("ok" to false, "error" to "content_required", "message" to "Empty message")
    val clientMessageId = (data["metadata"] as? Map<*, *>)?.get("client_message_id")?.toString()
    val messages = chats.getOrPut(key) { ArrayList() }
    messages.firstOrNull { clientMessageId != null && (it["metadata"] as Map<*, *>)["client_message_id"] == clientMessageId }
      ?.let { return mapOf("ok" to true, "duplicate" to true, "message" to it) }
    val message = mapOf(
      "id" to ++lastId,
      "content" to content,
      "role" to "user",
      "created_at" to Instant.ofEpochMilli(System.currentTimeMillis()).toString(),
      "metadata" to mapOf("client_message_id" to clientMessageId, "sender_user_id" to long(data["userId"])),
    )
    messages.add(message)
    server.getRoomOperations(key).sendEvent("direct_chat_message", mapOf("message" to message))
    calls.heard(data, content)
    return mapOf("ok" to true, "duplicate" to false, "message" to message)
  }

  /** A room chat's peers get it through the chat; a direct contact through their user room. */
  private fun relayLiveLocation(client: SocketIOClient, data: Map<*, *>) {
    val chat = client.get<String>("chat")
    val userId = client.get<Long>("userId")
    when {
      chat != null -> server.getRoomOperations(chat).sendEvent("direct_chat_live_location", client, data)
      userId != null && userId == long(data["userId"]) ->
        server.getRoomOperations("user:${long(data["contactUserId"])}").sendEvent("direct_chat_live_location", data)
    }
  }

  private fun long(raw: Any?): Long = (raw as? Number)?.toLong() ?: raw?.toString()?.trim()?.toLongOrNull() ?: 0L
}
