/*
 * Opens the native chat screen through the kit's present call against a local chat backend and
 * checks what the user sees and what reaches the backend or the host's delegate. The side helper
 * plays the other participant over its own socket, open builds the activity from the intent
 * present started and waits for a text in its feed, and views, texts and tap walk the visible view
 * tree the way a user would. The session provider and delegate are set in init and cleared in
 * @After, with every screen and socket opened, because the kit holds them as shared static state.
 */
package one.sozv.chatkit

import android.Manifest
import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import backend.ChatBackend
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import one.sozv.chatkit.call.SozvAppCallSignaling
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The chat screen's jobs, each from SozvChatKit.present against the chat backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class NativeDirectChatActivityTest {
  private val backend = ChatBackend()
  private val screens = ArrayList<ActivityController<NativeDirectChatActivity>>()
  private val sides = ArrayList<SocketIoSendSocket>()
  /**
   * Delegate chat actions land in actions; rating and send-error calls are recorded as strings in
   * typed so tests compare them as plain lists.
   */
  private val actions = LinkedBlockingQueue<Pair<String, JSONObject>>()
  private val typed = ArrayList<String>()
  /**
   * An order snippet with one "track" action; its title "Order 7" and action title "Track" are
   * what the tests wait for and tap.
   */
  private val order = """{"id":"o7","type":"order","title":"Order 7","status":"Packed",
    "actions":[{"id":"track","title":"Track","payload":{"order":7}}]}"""

  init {
    // Any user id maps to session token "token-<id>", which matches the sessions the backend
    // registers for users 7 and 8.
    SozvChatKit.sessionProvider = { userId -> SozvAppCallSignaling.Session("token-$userId") }
    SozvChatKit.delegate = object : SozvChatDelegate {
      override fun onChatAction(action: String, payload: JSONObject) { actions.put(action to payload) }
      override fun onChatRate(chatId: String, rating: Int, comment: String?) { typed += "rate $chatId $rating $comment" }
      override fun onChatSendError(chatId: String, code: String, message: String) { typed += "error $chatId $code" }
    }
    backend.addSession("token-7", 7)
    backend.addSession("token-8", 8)
  }

  @After
  fun stop() {
    screens.forEach { it.pause().stop().destroy() }
    sides.forEach { it.close() }
    SozvChatKit.delegate = null
    SozvChatKit.sessionProvider = null
    backend.close()
  }

  /**
   * Both sides use chat "direct_7_8"; swapping userId and contactUserId gives the other
   * participant, e.g. direct(8, 7) is the contact of direct(7, 8).
   */
  private fun direct(userId: Long, contactUserId: Long, url: String = backend.url) = SozvChatArgs(
    chatId = "direct_7_8", apiBaseUrl = url, socketUrl = url, currentUserId = userId, contactUserId = contactUserId,
    contactName = "Eight", locale = "en",
  )

  /**
   * The participant argument is "p-" plus calleeSide, so the two sides of one room token get
   * different participant values.
   */
  private fun room(token: String, calleeSide: Boolean, url: String = backend.url, agent: SozvChatAgent? = null) =
    SozvChatArgs.builder(token, url, url).room(token, "p-$calleeSide", calleeSide).locale("en").agent(agent).build()

  /** The screen SozvChatKit.present starts, once its feed shows [text]. */
  private fun open(args: SozvChatArgs, text: String? = null): Activity {
    val app = RuntimeEnvironment.getApplication()
    SozvChatKit.present(app, args)
    // present only starts an activity, which Robolectric records; the test builds the screen from
    // that intent and runs it to resumed.
    val controller = Robolectric.buildActivity(NativeDirectChatActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    screens += controller
    text?.let { waitFor { it in texts(controller.get()) } }
    return controller.get()
  }

  /** The other side of a chat: joined, and sending [text] with an ack when given. */
  private fun side(args: SozvChatArgs, text: String? = null): SocketIoSendSocket {
    val events = LinkedBlockingQueue<String>()
    val socket = SocketIoSendSocket(args.socketUrl, "token-${args.currentUserId}")
    sides += socket
    // Listeners go on before connect so no reply is missed, and each expected event is polled in
    // order with a 10 s limit.
    listOf("connect", "user_profile", "direct_chat_history").forEach { name -> socket.on(name) { events.put(name) } }
    socket.connect()
    assertEquals("connect", events.poll(10, TimeUnit.SECONDS))
    // Compat args skip join_user_room; otherwise the server answers that join with user_profile
    // before the chat join.
    if (!SozvChatHeadlessSend.isCompat(args)) {
      socket.emit("join_user_room", JSONObject().put("userId", args.currentUserId).put("sessionToken", "token-${args.currentUserId}"))
      assertEquals("user_profile", events.poll(10, TimeUnit.SECONDS))
    }
    socket.emit("direct_chat_join", SozvChatHeadlessSend.joinPayload(args))
    assertEquals("direct_chat_history", events.poll(10, TimeUnit.SECONDS))
    if (text != null) {
      val acks = LinkedBlockingQueue<Array<Any?>>()
      socket.emitWithAck("direct_chat_send", SozvChatHeadlessSend.sendPayload(args, text, "side-$text")) { acks.put(it) }
      // A null second element from parseAck means the server acknowledged the send without an
      // error.
      assertTrue(SozvChatHeadlessSend.parseAck(acks.poll(10, TimeUnit.SECONDS), "").second == null)
    }
    return socket
  }

  private fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
      // Idles the main looper each round so UI work posted from socket threads shows; fails after
      // 10 s.
      shadowOf(Looper.getMainLooper()).idle()
      if (condition()) return
      assertTrue("timed out", System.currentTimeMillis() < end)
      Thread.sleep(20)
    }
  }

  /**
   * Depth-first walk; children of hidden groups are skipped unless all is set, which lets a test
   * read texts inside a collapsed panel.
   */
  private fun views(v: View, all: Boolean = false): List<View> =
    listOf(v) + if (v is ViewGroup && (all || v.visibility == View.VISIBLE)) (0 until v.childCount).flatMap { views(v.getChildAt(it), all) } else emptyList()

  private fun texts(a: Activity): List<String> =
    views(a.window.decorView).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

  private fun tap(a: Activity, match: (View) -> Boolean) {
    var v = views(a.window.decorView).first { it.isShown && match(it) }
    // Climbs to the nearest clickable ancestor, since the matched view may be a label inside a
    // clickable row or button.
    while (!v.isClickable) v = v.parent as View
    v.performClick()
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun tapText(a: Activity, text: String) = tap(a) { it is TextView && it.text.toString() == text }

  private fun type(a: Activity, text: String) {
    // The first EditText is taken as the composer, and the send button is found by its content
    // description.
    views(a.window.decorView).filterIsInstance<EditText>().first().setText(text)
    tap(a) { it.contentDescription == "Send" }
  }

  @Test
  fun aDirectChatAndARoomChatOpenWithTheirStoredHistory() {
    side(direct(8, 7), "hello from 8")
    side(direct(7, 8), "hi from 7")
    val screen = open(direct(7, 8), "hello from 8")
    val chat = texts(screen)
    assertTrue("hi from 7" in chat && "Eight" in chat)
    // Only this side's line carries the server's acknowledgement mark.
    assertEquals(1, chat.count { it.endsWith("✓") })
    // This side's line reads at AA contrast on the default accent, a mid-tone fill.
    val own = views(screen.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == "hi from 7" }
    // The fill is read from the bubble behind the text, the text view's parent, so the contrast
    // check uses the colour actually drawn.
    val fill = ((own.parent as View).background as GradientDrawable).color!!.defaultColor
    assertTrue(SozvBubbleInk.contrast(own.currentTextColor, fill) >= SozvBubbleInk.MIN_CONTRAST)

    // The caller side of room-1 sends, and the callee side opens the room and must show it.
    side(room("room-1", false), "from the caller")
    assertTrue("from the caller" in texts(open(room("room-1", true), "from the caller")))
  }

  @Test
  fun messagesOfEachDayFollowTheirDaysLine() {
    // One day is 86,400,000 ms; posting at three days ago, one day ago and now gives m1 a dated
    // line, m2 "Yesterday" and m3 "Today".
    val day = 24 * 3600_000L
    val now = System.currentTimeMillis()
    listOf("m1" to now - 3 * day, "m2" to now - day, "m3" to now).forEach { (text, at) ->
      backend.post("room-2", text, mapOf("sender_user_id" to 1), role = "user", createdAtMs = at)
    }
    val feed = texts(open(room("room-2", true), "m3"))
    val marks = setOf("m1", "m2", "m3", "Yesterday", "Today")
    assertEquals(listOf("m1", "Yesterday", "m2", "Today", "m3"), feed.filter { it in marks })
    // The older day is named by its date.
    assertTrue(feed[feed.indexOf("m1") - 1].any(Char::isDigit))
  }

  @Test
  fun twoSentMessagesAreAcknowledgedAndStored() {
    val screen = open(room("room-3", true))
    type(screen, "one")
    type(screen, "two")
    // Both lines show the acknowledgement mark once the server has answered each send.
    waitFor { texts(screen).count { it.endsWith("✓") } == 2 }
    val history = LinkedBlockingQueue<Any>()
    val again = SocketIoSendSocket(backend.url, null).also { sides += it }
    // A tokenless socket joins as the caller side with a limit of 10 and reads back what the
    // server stored, in sending order.
    again.on("connect") { again.emit("direct_chat_join", SozvChatHeadlessSend.joinPayload(room("room-3", false)).put("limit", 10)) }
    again.on("direct_chat_history") { history.put(it[0]!!) }
    again.connect()
    val messages = (history.poll(10, TimeUnit.SECONDS) as JSONObject).getJSONArray("messages")
    assertEquals(listOf("one", "two"), (0 until messages.length()).map { messages.getJSONObject(it).getString("content") })
  }

  @Test
  fun theOtherSidesMessageArrivesInTheOpenChat() {
    val peer = side(direct(8, 7), "before")
    val screen = open(direct(7, 8), "before")
    peer.emitWithAck("direct_chat_send", SozvChatHeadlessSend.sendPayload(direct(8, 7), "on my way", "c1")) {}
    waitFor { "on my way" in texts(screen) }
    // This side sent nothing, so none of its lines, "before" or "on my way", carries a mark.
    assertEquals(0, texts(screen).count { it.endsWith("✓") })
  }

  @Test
  fun aSendThatGetsNoAckIsMarkedAndReported() {
    // Binding port 0 and closing the socket gives a port nothing listens on, so the send never
    // gets an ack.
    val closedPort = ServerSocket(0).use { it.localPort }
    val screen = open(room("room-4", true, "http://127.0.0.1:$closedPort"))
    type(screen, "lost")
    assertTrue("lost" in texts(screen))
    // Advancing the main looper by the ack timeout fires it; the delegate gets send_timeout and
    // the bubble reads "Not sent".
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SozvChatHeadlessSend.ACK_TIMEOUT_MS))
    assertEquals(listOf("error room-4 send_timeout"), typed)
    assertTrue("Not sent" in texts(screen))
  }

  @Test
  fun anAgentChatShowsItsSnippetAndRepliesAndTheSnippetActionReachesTheServer() {
    val agent = mapOf("id" to "a1")
    backend.post("room-5", "", mapOf("kind" to "snippet", "agent" to agent, "snippet" to order))
    // The second snippet has no title, and the third message carries two reply suggestions shown
    // as chips.
    backend.post("room-5", "", mapOf("kind" to "snippet", "agent" to agent, "snippet" to """{"id":"o8","type":"order"}"""))
    backend.post("room-5", "Anything else?", mapOf("kind" to "agent_message", "agent" to agent, "suggestions" to listOf("Track it", "Cancel it")))
    val screen = open(room("room-5", false, agent = SozvChatAgent.builder("a1").name("Helper").build()), "Order 7")
    assertTrue(texts(screen).containsAll(listOf("Helper", "Anything else?", "Track it", "Cancel it")))
    // The snippet without a title is no card, and with no text it draws no bubble either.
    assertEquals(1, views(screen.window.decorView).count { it is SozvBubbleColumn })

    tapText(screen, "Track")
    waitFor { backend.agentActions().isNotEmpty() }
    val sent = backend.agentActions().single()
    // The action sent to the server names the agent, the tapped action, the snippet and the room
    // token.
    assertEquals(listOf("a1", "track", "o7", "room-5"), listOf("agentId", "actionId", "snippetId", "roomToken").map { sent[it] })
    // The same tap is also reported to the host's delegate as agent_action.
    assertEquals("agent_action", actions.poll(1, TimeUnit.SECONDS)!!.first)
  }

  @Test
  fun aClosedChatsRatingReachesTheDelegate() {
    // copy(closed = true) opens the room already closed, so the screen shows the rating row
    // instead of the composer.
    val screen = open(room("room-6", true).copy(closed = true))
    assertTrue("This chat is closed" in texts(screen))
    // The star for rating 4 is found by content description; rating with no comment reaches the
    // delegate as null.
    tap(screen) { it.contentDescription == "4" }
    tapText(screen, "Rate")
    assertEquals(listOf("rate room-6 4 null"), typed)
    assertTrue("Thanks for your rating" in texts(screen))
  }

  @Test
  fun thePinnedBarOpensTheSnippetsDetailSheet() {
    backend.post("room-7", "", mapOf("kind" to "snippet", "agent" to mapOf("id" to "a1"), "snippet" to order, "pinned" to true))
    val screen = open(room("room-7", true), "Order 7")
    tap(screen) { it is SozvSnippetPinnedBar }
    assertTrue(SozvSnippetDetailSheet.isShowing("o7"))
  }

  @Test
  fun aPeersLiveLocationShowsOnTheMapPanel() {
    val peer = side(direct(8, 7), "before")
    val screen = open(direct(7, 8), "before")
    // The peer's live location arrives over the socket and must bring up the map panel on the open
    // chat.
    peer.emit("direct_chat_live_location", JSONObject().put("userId", 8).put("contactUserId", 7).put("lat", 55.75).put("lon", 37.61))
    waitFor { views(screen.window.decorView).any { it is SozvLiveMapPanel && it.isShown } }
    val panel = views(screen.window.decorView).first { it is SozvLiveMapPanel }
    // The panel's title shows once it is collapsed.
    assertTrue("Eight is sharing location" in views(panel, all = true).filterIsInstance<TextView>().map { it.text.toString() })
  }

  @Test
  fun aShareStartedAgainWaitsForAFreshFix() {
    val sent = LinkedBlockingQueue<JSONObject>()
    // The contact's socket records every live location this side sends.
    side(direct(8, 7)).on("direct_chat_live_location") { sent.put(it[0] as JSONObject) }
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val gps = shadowOf(app.getSystemService(LocationManager::class.java))
    gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    fun fix(lat: Double, ageMs: Long) = gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
      latitude = lat; longitude = 37.61; time = System.currentTimeMillis() - ageMs
    })
    // The share runs against a snapshot of the chat, with no screen opened.
    val chat = NativeDirectChatScreenSnapshot(direct(7, 8))
    SozvLiveLocationSharing.start(app, chat, null)
    // The fix the first share sends is two minutes old by the time the share starts again.
    fix(55.75, 120_000)
    waitFor { sent.any { it.optDouble("lat") == 55.75 } }
    SozvLiveLocationSharing.stop(chat)
    SozvLiveLocationSharing.start(app, chat, null)
    // After the restart the outgoing share has no latitude yet: the two-minute-old fix from the
    // first share is not reused.
    assertNull(SozvLiveLocationSharing.outgoing(chat)!!.lat)
    fix(55.76, 0)
    // Only a fresh fix, 0 ms old, is sent after the restart.
    waitFor { sent.any { it.optDouble("lat") == 55.76 } }
    SozvLiveLocationSharing.stop(chat)
    // Runs main-looper work posted in the 2 s after stopping, before @After tears the test down.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
  }

  @Test
  fun dismissClosesTheScreenAndTellsTheHost() {
    var closedListener = 0
    val listener = { closedListener++; Unit }
    SozvChatKit.addChatClosedListener(listener)
    val screen = open(room("room-8", true))
    // dismiss is called with the room token, which the screen answers by finishing, telling the
    // delegate "dismissed" and calling each closed listener once.
    SozvChatKit.dismiss("room-8")
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(screen.isFinishing)
    assertEquals("dismissed", actions.poll(1, TimeUnit.SECONDS)!!.first)
    assertEquals(1, closedListener)
    // The listener is removed because the kit's listener list outlives this test.
    SozvChatKit.removeChatClosedListener(listener)
  }
}
