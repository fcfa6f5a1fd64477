/*
 * Runs SozvCallRuntime end to end with both sides of each call in one process. Tenant calls signal
 * through a ChatBackend room, whose server relays offers, answers, ICE and media state and records
 * them per role. The Wire tests instead pass session descriptions and candidates between two
 * runtime calls by hand. The callee's call starts with holdCurrent, so the caller's call becomes
 * held and the callee's is the one NativeCallScreenStore shows. Results arrive asynchronously, so
 * tests wait on conditions, and stop ends any active and held call and waits for none to remain
 * before closing the backend.
 */
package one.sozv.chatkit.call

import android.Manifest
import android.os.Looper
import backend.CallRooms
import backend.ChatBackend
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import one.sozv.awaitOnMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Tenant calls through SozvCallRuntime.start with the config SozvTenantCall.startRuntime builds
 * (SozvTenantCall itself still waits on types of the call screen and chat), both sides in this
 * runtime: the caller's call is held while the callee's is shown. The backend stand-in is the
 * room's server.
 */
@RunWith(RobolectricTestRunner::class)
class SozvCallRuntimeTest {
  private val app = RuntimeEnvironment.getApplication()
  private val backend = ChatBackend()

  /**
   * Microphone permission is granted by default; one test denies it.
   */
  @Before
  fun grant() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

  @After
  fun stop() {
    // Ends both the active and the held call, so the shared runtime starts the next test empty.
    // The await lets teardown finish before the backend closes.
    listOfNotNull(SozvCallRuntime.activeCallId(), SozvCallRuntime.heldCallId()).forEach { SozvCallRuntime.endCall(it, "test-over") }
    await("no calls") { !SozvCallRuntime.hasLiveCallOtherThan(null) }
    backend.close()
  }

  private fun args(room: CallRooms.Room, role: String, apiBaseUrl: String = backend.url) =
    SozvTenantCallArgs(apiBaseUrl, room.roomToken, if (role == "caller") room.callerToken else room.calleeToken, role, contactName = "Anna")

  /**
   * Copies the tenant args into SozvCallStartConfig; the lambda supplies room signaling built from
   * the same args.
   */
  private fun start(id: String, args: SozvTenantCallArgs, holdCurrent: Boolean = false) = SozvCallRuntime.start(
    app,
    SozvCallStartConfig(id, args.isCaller, args.isVideo, false, false, displayName = args.contactName, locale = args.locale, holdCurrent = holdCurrent),
  ) { SozvTenantRoomSignaling(args) }

  private fun await(what: String, condition: () -> Boolean) = awaitOnMain(what, condition = condition)

  /**
   * Returns the current snapshot only when it belongs to call id, so a wait can tell which call is
   * on screen.
   */
  private fun shown(id: String) = NativeCallScreenStore.current()?.takeIf { it.callId == id }

  /** Caller "a" (held) and callee "b" (shown) of a new room, connected. */
  private fun connect(): CallRooms.Room {
    val room = backend.calls.createRoom()
    start("a", args(room, "caller"))
    start("b", args(room, "callee"), holdCurrent = true)
    // Connection is read from the shown snapshot for b but from connectedSinceElapsedMs for a,
    // because a is held and is not the store's current call.
    await("both connected") { shown("b")?.isConnected == true && SozvCallRuntime.connectedSinceElapsedMs("a") != null }
    return room
  }

  @Test
  fun aTenantCallConnectsThroughTheRoomWithTheFetchedIceServers() {
    val room = connect()
    assertEquals("b", SozvCallRuntime.activeCallId())
    assertEquals("a", SozvCallRuntime.heldCallId())
    // Each recorded signal is a triple of role, event name and data; only the first two are joined
    // here.
    val sent = room.signals.map { (role, event) -> "$role:$event" }
    assertTrue(sent.containsAll(listOf("caller:external_webrtc_offer", "callee:external_webrtc_answer", "caller:external_webrtc_ice", "callee:external_webrtc_ice")))
    // The TURN server of the ICE endpoint, with the credentials it issued, gave a relay candidate
    // (it trickles in after the host candidate that may already have connected the call).
    await("relay candidate") { room.signals.any { (_, event, data) -> event == "external_webrtc_ice" && "typ relay" in data["candidate"].toString() } }
    // Elapsed time runs from the connection.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    await("elapsed time") { (shown("b")?.elapsedSeconds ?: 0) >= 2 }
    assertTrue(NativeCallTalkLevels.history("b").isNotEmpty())
  }

  @Test
  fun muteHoldSwapAndEndOfTheTwoCalls() {
    val room = connect()
    SozvCallRuntime.handleControlAction(app, "b", "toggle-mute")
    await("muted") { shown("b")?.isMuted == true }
    SozvCallRuntime.handleControlAction(app, "b", "hold-swap")
    // After hold-swap, a is shown, the room records the callee on hold and the caller off hold,
    // and b becomes the held call.
    await("swapped") { shown("a") != null && room.holds["callee"] == true && room.holds["caller"] == false }
    assertEquals("b", SozvCallRuntime.heldCallId())
    // Hanging up one side ends the room, and with it the other side's call.
    SozvCallRuntime.handleControlAction(app, "a", "end")
    await("both ended") { !SozvCallRuntime.hasLiveCallOtherThan(null) && NativeCallScreenStore.current() == null }
    assertEquals("manual_leave", room.endReason)
  }

  @Test
  fun aStartThatFailsEndsTheCall() {
    // A room the backend does not know: its join error is fatal.
    val room = backend.calls.createRoom()
    // The room token is unknown while the caller token is real, so the failure comes from the
    // join.
    val unknown = SozvTenantCallArgs(backend.url, "no-such-room", room.callerToken, "caller")
    SozvCallRuntime.start(app, SozvCallStartConfig("x", true)) { SozvTenantRoomSignaling(unknown) }
    await("x ended") { !SozvCallRuntime.hasActiveCall("x") }
    assertNull(SozvCallRuntime.endCall("x", "local-hangup"))
    // No ICE servers: nothing answers at that address.
    val closed = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
    start("y", args(room, "caller", closed))
    await("y ended") { !SozvCallRuntime.hasActiveCall("y") && shown("y") == null }
  }

  @Test
  fun aMicrophoneWithoutPermissionIsReportedToThePeerUntilItIsGranted() {
    shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
    val room = connect()
    await("mic issue") { shown("b")?.micIssue == SozvMicIssue.NO_PERMISSION }
    // Reads the microphone flag from the last external_media_state signal this role sent, or null
    // if it sent none.
    fun microphone(role: String) = room.signals.lastOrNull { (from, event) -> from == role && event == "external_media_state" }?.third?.get("microphone")
    await("reported unavailable") { microphone("callee") == false }
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    // The runtime learns of the grant through onMicPermissionChanged, after which the callee
    // reports the microphone as available and the issue clears.
    SozvCallRuntime.onMicPermissionChanged(app, "granted")
    await("reported available") { microphone("callee") == true && shown("b")?.micIssue == null }
  }

  /** Signaling that keeps what a session sends until the test hands it on. */
  private class Wire : SozvCallSignaling {
    override val localPeerId = "local"
    /**
     * Volatile because connect may run off the test thread while await reads the field.
     */
    @Volatile var listener: SozvCallSignalingListener? = null
    /**
     * Offers and answers queue here in send order, tagged with their kind. Candidates queue
     * separately in ice, so a test chooses when to forward them.
     */
    val sent = LinkedBlockingQueue<Pair<String, Any>>()
    val ice = LinkedBlockingQueue<SozvIceCandidate>()

    override fun connect(listener: SozvCallSignalingListener) {
      this.listener = listener
      // Reports the join at once with the fixed local peer id, so the session goes on without any
      // server.
      listener.onJoined(localPeerId)
    }

    override fun fetchIceServers() = emptyList<SozvIceServer>()
    override fun sendOffer(peerId: String, description: SozvSessionDescription) = sent.put("offer" to description)
    override fun sendAnswer(peerId: String, description: SozvSessionDescription) = sent.put("answer" to description)
    override fun sendIce(peerId: String, candidate: SozvIceCandidate) = ice.put(candidate)
    override fun leave(reason: String) {}

    /**
     * Waits up to ten seconds and returns null on timeout.
     */
    fun next(): Pair<String, Any>? = sent.poll(10, TimeUnit.SECONDS)

    /**
     * Takes the next sent description and fails unless it is of the expected kind.
     */
    fun description(type: String) = next()!!.also { assertEquals(type, it.first) }.second as SozvSessionDescription

    /**
     * Drains every candidate gathered so far into the other wire's listener as coming from peer
     * remote; that listener must already be set.
     */
    fun iceTo(other: Wire) = generateSequence { ice.poll() }.forEach { other.listener!!.onRemoteIce("remote", it) }
  }

  private fun wires(): Pair<Wire, Wire> {
    val (x, y) = Wire() to Wire()
    SozvCallRuntime.start(app, SozvCallStartConfig("x", outgoing = true)) { x }
    // y starts with holdCurrent, so both calls can exist at once, with x held and y current.
    SozvCallRuntime.start(app, SozvCallStartConfig("y", outgoing = false, holdCurrent = true)) { y }
    await("both joined") { x.listener != null && y.listener != null }
    return x to y
  }

  private fun awaitConnected(x: Wire, y: Wire) = await("both connected") {
    // Candidates keep arriving while the connection forms, so each poll forwards any new ones both
    // ways before checking.
    x.iceTo(y)
    y.iceTo(x)
    SozvCallRuntime.connectedSinceElapsedMs("x") != null && SozvCallRuntime.connectedSinceElapsedMs("y") != null
  }

  @Test
  fun onGlareTheCallerKeepsItsOfferAndTheCalleeAnswersIt() {
    val (x, y) = wires()
    // Both sides are told the peer is ready, so both create offers and the offers cross.
    x.listener!!.onPeerReady("remote", true)
    y.listener!!.onPeerReady("remote", true)
    val offerX = x.description("offer")
    val offerY = y.description("offer")
    // Each side receives the other's offer. The outgoing side x keeps its own offer, so only y
    // answers, and x gets that answer.
    x.listener!!.onRemoteOffer("remote", offerY)
    y.listener!!.onRemoteOffer("remote", offerX)
    x.listener!!.onRemoteAnswer("remote", y.description("answer"))
    awaitConnected(x, y)
    // x sent nothing after its offer, so it did not answer y's offer.
    assertNull(x.sent.poll())
  }

  @Test
  fun candidatesThatComeBeforeTheOfferWaitForIt() {
    val (x, y) = wires()
    x.listener!!.onPeerReady("remote", true)
    val offer = x.description("offer")
    // Forwards x's candidates to y before y has any offer, so y must keep them until the offer is
    // set.
    await("candidates") { x.ice.isNotEmpty() }
    x.iceTo(y)
    y.listener!!.onRemoteOffer("remote", offer)
    x.listener!!.onRemoteAnswer("remote", y.description("answer"))
    awaitConnected(x, y)
  }
}
