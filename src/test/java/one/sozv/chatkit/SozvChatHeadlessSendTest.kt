/*
 * Sends messages through SozvChatKit.sendMessage to a local ChatBackend, then reads the server
 * side back over a raw SocketIoSendSocket. The send helper installs a session provider, waits for
 * the listener's callback while idling the main looper, and returns either the result or the error
 * as a pair. The Wire helper queues named socket events so a test can assert the order in which
 * they arrive. The tests cover blank text, repeated client ids, history, server refusals, a port
 * nothing listens on, and the room flow built with SozvChatArgs.builder.
 */
package one.sozv.chatkit

import android.os.Looper
import backend.ChatBackend
import one.sozv.chatkit.call.SozvAppCallSignaling
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** SozvChatKit.sendMessage and the socket adapter it uses, against the chat backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SozvChatHeadlessSendTest {
  private val backend = ChatBackend()

  @After
  fun stop() {
    // Clears the shared provider so a later test cannot send with this test's token.
    SozvChatKit.sessionProvider = null
    backend.close()
  }

  /** SozvChatKit.sendMessage's outcome: the result or the error, with the session token of [token]. */
  private fun send(args: SozvChatArgs, text: String, id: String, token: String = "token-7"): Pair<SozvChatSendResult?, SozvChatSendError?> {
    // Each call installs its own provider, so one test can send under different users' tokens.
    SozvChatKit.sessionProvider = { SozvAppCallSignaling.Session(token) }
    var outcome: Pair<SozvChatSendResult?, SozvChatSendError?>? = null
    SozvChatKit.sendMessage(null, args, text, id, object : SozvChatSendListener {
      override fun onSent(result: SozvChatSendResult) { outcome = result to null }
      override fun onFailed(error: SozvChatSendError) { outcome = null to error }
    })
    // Polls for up to ten seconds and idles the main looper on each round so callbacks posted to
    // it can run; if neither callback arrives, outcome!! fails the test.
    val end = System.currentTimeMillis() + 10_000
    while (outcome == null && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(20)
    }
    return outcome!!
  }

  /** SocketIoSendSocket with every event the sender listens to queued for the test. */
  private class Wire(url: String, token: String? = null) {
    val socket = SocketIoSendSocket(url, token)
    private val events = LinkedBlockingQueue<Pair<String, Any>>()

    init {
      // Each event is queued as its name plus its first argument, with a placeholder when the
      // event carries no arguments, so next() always returns a non-null pair.
      listOf("connect", "connect_error", "user_profile", "user_room_error", "direct_chat_history", "direct_chat_message")
        .forEach { name -> socket.on(name) { events.put(name to (it.firstOrNull() ?: "")) } }
      socket.connect()
    }

    /**
     * Fails with a null-pointer error if no event arrives within ten seconds.
     */
    fun next(): Pair<String, Any> = events.poll(10, TimeUnit.SECONDS)!!

    fun send(payload: JSONObject): Pair<SozvChatSendResult?, SozvChatSendError?> {
      val acks = LinkedBlockingQueue<Array<Any?>>()
      socket.emitWithAck("direct_chat_send", payload) { acks.put(it) }
      // Raw emits go through the same ack parser that sendMessage uses, so their outcomes are
      // judged the same way.
      return SozvChatHeadlessSend.parseAck(acks.poll(10, TimeUnit.SECONDS), "")
    }

    /**
     * Returns the server's reply to join_user_room, which is user_profile when the session matches
     * the user.
     */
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
    // Text made only of spaces counts as empty and fails with content_required.
    assertEquals("content_required", send(args, "  ", "c0").second!!.code)

    // The surrounding spaces are trimmed, as the history check below shows with "hello".
    val first = send(args, " hello ", "c1").first!!
    val second = send(args, "world", "c2").first!!
    // Reusing client id c1 returns the first message's id, flagged as a duplicate.
    val again = send(args, "hello", "c1").first!!
    assertFalse(first.duplicate)
    assertTrue(again.duplicate)
    assertEquals(first.messageId, again.messageId)

    val wire = Wire(SozvChatHeadlessSend.socketUrl(args)!!, "token-7")
    assertEquals("connect", wire.next().first)
    assertEquals("user_profile", wire.joinUserRoom(7, "token-7").first)
    wire.socket.emit("direct_chat_join", SozvChatHeadlessSend.joinPayload(args).put("limit", 20))
    val history = wire.next()
    assertEquals("direct_chat_history", history.first)
    val messages = (history.second as JSONObject).getJSONArray("messages")
    // There are two stored messages, not four: neither the blank text nor the repeated c1 adds
    // one.
    assertEquals(2, messages.length())
    assertEquals(listOf(first.messageId, second.messageId), (0..1).map { messages.getJSONObject(it).getLong("id") })
    assertEquals(listOf("hello", "world"), (0..1).map { messages.getJSONObject(it).getString("content") })
    wire.socket.close()
  }

  @Test
  fun serverRefusalsAndAnUnreachableServerGiveTheClientsCodes() {
    backend.addSession("token-9", 9)
    val args = direct(7, 8)
    // Another user's session: the server refuses the user room.
    assertEquals("session_user_mismatch", send(args, "hi", "c1", "token-9").second!!.code)
    val wire = Wire(backend.url, "token-9")
    // Consumes the connection event before emitting.
    wire.next()
    // Without a user room the direct chat is not this socket's to write to.
    assertEquals("session_required", wire.send(SozvChatHeadlessSend.sendPayload(args, "hi", "c1")).second!!.code)
    wire.socket.close()

    // Binding to port 0 picks a free port, and closing it at once leaves a port nothing listens
    // on, so the connection fails.
    val closedPort = ServerSocket(0).use { it.localPort }
    val unreachable = "http://127.0.0.1:$closedPort"
    assertEquals("connect_failed", send(args.copy(apiBaseUrl = unreachable, socketUrl = unreachable), "hi", "c2").second!!.code)
  }

  @Test
  fun roomArgsFromTheBuilderReachTheOtherSideOfTheRoom() {
    // Both sides name the same room with their own participant token; calleeSide chooses which
    // user of the room each side writes as.
    fun side(participantToken: String, calleeSide: Boolean) =
      SozvChatArgs.builder("room-1", backend.url, "http://media.invalid").room("room-1", participantToken, calleeSide).build()
    val caller = side("p-caller", false)
    val callee = side("p-callee", true)
    val callerWire = Wire(SozvChatHeadlessSend.socketUrl(caller)!!)
    val calleeWire = Wire(SozvChatHeadlessSend.socketUrl(callee)!!)
    // Both sockets join and receive their history before anything is sent, so the caller's socket
    // receives the callee's message below.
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
