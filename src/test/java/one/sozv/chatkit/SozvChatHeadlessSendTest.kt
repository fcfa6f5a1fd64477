package one.sozv.chatkit

import backend.ChatBackend
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The headless send's steps (SozvChatKit.sendMessage's sender itself still waits on SozvChatKit)
 * over the socket adapter it uses, against the chat backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class SozvChatHeadlessSendTest {
  private val backend = ChatBackend()

  @After
  fun stop() = backend.close()

  /** SocketIoSendSocket with every event the sender listens to queued for the test. */
  private class Wire(url: String, token: String? = null) {
    val socket = SocketIoSendSocket(url, token)
    private val events = LinkedBlockingQueue<Pair<String, Any>>()

    init {
      listOf("connect", "connect_error", "user_profile", "user_room_error", "direct_chat_history", "direct_chat_message")
        .forEach { name -> socket.on(name) { events.put(name to (it.firstOrNull() ?: "")) } }
      socket.connect()
    }

    fun next(): Pair<String, Any> = events.poll(10, TimeUnit.SECONDS)!!

    fun send(payload: JSONObject): Pair<SozvChatSendResult?, SozvChatSendError?> {
      val acks = LinkedBlockingQueue<Array<Any?>>()
      socket.emitWithAck("direct_chat_send", payload) { acks.put(it) }
      return SozvChatHeadlessSend.parseAck(acks.poll(10, TimeUnit.SECONDS), "")
    }

    fun joinUserRoom(userId: Long, token: String): Pair<String, Any> {
      socket.emit("join_user_room", JSONObject().put("userId", userId).put("sessionToken", token))
      return next()
    }
  }

  private fun direct(userId: Long, contactUserId: Long) =
    SozvChatArgs(chatId = "direct_7_8", apiBaseUrl = backend.url, socketUrl = backend.url, currentUserId = userId, contactUserId = contactUserId)

  @Test
  fun sentMessagesComeBackInTheHistoryAndARepeatedIdIsADuplicate() {
    backend.addSession("token-7", 7)
    val args = direct(7, 8)
    assertEquals("content_required", SozvChatHeadlessSend.validate(args, "  ")!!.code)
    assertNull(SozvChatHeadlessSend.validate(args, "hello"))
    val wire = Wire(SozvChatHeadlessSend.socketUrl(args)!!, "token-7")
    assertEquals("connect", wire.next().first)
    assertEquals("user_profile", wire.joinUserRoom(7, "token-7").first)
    wire.socket.emit("direct_chat_join", SozvChatHeadlessSend.joinPayload(args))
    assertEquals("direct_chat_history", wire.next().first)

    val first = wire.send(SozvChatHeadlessSend.sendPayload(args, " hello ", "c1")).first!!
    val second = wire.send(SozvChatHeadlessSend.sendPayload(args, "world", "c2")).first!!
    val again = wire.send(SozvChatHeadlessSend.sendPayload(args, "hello", "c1")).first!!
    assertFalse(first.duplicate)
    assertTrue(again.duplicate)
    assertEquals(first.messageId, again.messageId)

    wire.socket.emit("direct_chat_join", SozvChatHeadlessSend.joinPayload(args).put("limit", 20))
    var history = wire.next()
    while (history.first != "direct_chat_history") history = wire.next()
    val messages = (history.second as JSONObject).getJSONArray("messages")
    assertEquals(2, messages.length())
    assertEquals(listOf(first.messageId, second.messageId), (0..1).map { messages.getJSONObject(it).getLong("id") })
    assertEquals(listOf("hello", "world"), (0..1).map { messages.getJSONObject(it).getString("content") })
    wire.socket.close()
  }

  @Test
  fun serverRefusalsAndAnUnreachableServerGiveTheClientsCodes() {
    backend.addSession("token-9", 9)
    val args = direct(7, 8)
    val wire = Wire(backend.url, "token-9")
    wire.next()
    val refused = wire.joinUserRoom(7, "token-9")
    assertEquals("user_room_error", refused.first)
    assertEquals("session_user_mismatch", SozvChatHeadlessSend.errorCode(refused.second, "session_required"))
    // Without a user room the direct chat is not this socket's to write to.
    assertEquals("session_required", wire.send(SozvChatHeadlessSend.sendPayload(args, "hi", "c1")).second!!.code)
    wire.socket.close()

    val closedPort = ServerSocket(0).use { it.localPort }
    val unreachable = Wire("http://127.0.0.1:$closedPort")
    assertEquals("connect_error", unreachable.next().first)
    unreachable.socket.close()
  }

  @Test
  fun roomArgsFromTheBuilderReachTheOtherSideOfTheRoom() {
    fun side(participantToken: String, calleeSide: Boolean) =
      SozvChatArgs.builder("room-1", backend.url, "http://media.invalid").room("room-1", participantToken, calleeSide).build()
    val caller = side("p-caller", false)
    val callee = side("p-callee", true)
    val callerWire = Wire(SozvChatHeadlessSend.socketUrl(caller)!!)
    val calleeWire = Wire(SozvChatHeadlessSend.socketUrl(callee)!!)
    for ((wire, args) in listOf(callerWire to caller, calleeWire to callee)) {
      assertEquals("connect", wire.next().first)
      wire.socket.emit("direct_chat_join", SozvChatHeadlessSend.joinPayload(args))
      assertEquals("direct_chat_history", wire.next().first)
    }

    assertEquals(false, calleeWire.send(SozvChatHeadlessSend.sendPayload(callee, "on my way", "c1")).first!!.duplicate)
    val (event, payload) = callerWire.next()
    assertEquals("direct_chat_message", event)
    val message = (payload as JSONObject).getJSONObject("message")
    assertEquals("on my way", message.getString("content"))
    // The callee side writes as user 2 of the room.
    assertEquals(2L, message.getJSONObject("metadata").getLong("sender_user_id"))
    callerWire.socket.close()
    calleeWire.socket.close()
  }
}
