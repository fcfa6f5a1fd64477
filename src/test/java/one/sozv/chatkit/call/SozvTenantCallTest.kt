/*
 * Drives tenant calls end to end through SozvTenantCall against a local ChatBackend room, with the
 * room's other side played as a second runtime call named peer. Each test presents or shows a
 * call, builds the NativeCallActivity that this started, and finds and taps views by text or
 * content description. It then waits with await until the runtime, the screen store or the backend
 * room reach the expected state. The runtime, screen store and SozvTenantCall hooks are
 * process-wide, so every live call is ended and the backend closed after each test.
 */
package one.sozv.chatkit.call

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.os.Looper
import android.view.View
import android.widget.TextView
import backend.ChatBackend
import com.lorradex.MainActivity
import one.sozv.awaitOnMain
import one.sozv.chatkit.SozvChatAgent
import one.sozv.chatkit.SozvChatKit
import one.sozv.chatkit.SozvForeground
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Tenant calls through SozvTenantCall, the SDK's call API, against the backend stand-in. The other
 * side of the room runs in this same runtime as a held call ("peer"), so the tenant call stays in
 * front.
 */
@RunWith(RobolectricTestRunner::class)
class SozvTenantCallTest {
  private val app = RuntimeEnvironment.getApplication()
  private val backend = ChatBackend()
  /**
   * There is one room per test, and its caller and callee tokens let both sides join it.
   */
  private val room = backend.calls.createRoom()
  /**
   * The tenant call's id is derived from the room token, and every runtime and screen-store lookup
   * uses it.
   */
  private val id = SozvTenantCall.callIdFor(room.roomToken)
  /**
   * Callbacks append their names here so tests can check which fired and how often.
   */
  private val events = mutableListOf<String>()

  @Before
  fun grant() {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    SozvChatKit.ongoingCallSource = NativeOngoingCallSource
  }

  @After
  fun stop() {
    // This ends the tenant call and clears the host hooks first. It then ends whatever runtime
    // calls remain and waits until none is live, so the next test starts from an empty runtime.
    SozvTenantCall.end()
    SozvTenantCall.onGroupStateChanged = null
    SozvTenantCall.groupDirectory = null
    listOfNotNull(SozvCallRuntime.activeCallId(), SozvCallRuntime.heldCallId()).forEach { SozvCallRuntime.endCall(it, "test-over") }
    await("no calls") { !SozvCallRuntime.hasLiveCallOtherThan(null) }
    NativeCallScreenStore.current()?.let { NativeCallScreenStore.hide(it.callId) }
    backend.close()
  }

  /**
   * The caller role joins with the caller token and any other role with the callee token, and both
   * share the room token.
   */
  private fun args(role: String) =
    SozvTenantCallArgs(backend.url, room.roomToken, if (role == "caller") room.callerToken else room.calleeToken, role, contactName = "Anna", subtitle = "Courier #12")

  private fun note(what: String) = Runnable { events += what }

  private fun await(what: String, condition: () -> Boolean) = awaitOnMain(what, condition = condition)

  /**
   * Builds the call screen from the activity intent most recently started by present or
   * showIncoming.
   */
  private fun screen(): Activity = Robolectric.buildActivity(NativeCallActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()

  private fun View.views(label: String) = ArrayList<View>().also {
    findViewsWithText(it, label, View.FIND_VIEWS_WITH_TEXT or View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
  }

  private fun Activity.views(label: String) = window.decorView.views(label)

  /**
   * findViewsWithText also matches substrings, so only a view whose content description or whole
   * text equals the label is clicked.
   */
  private fun View.tap(label: String) = views(label).first { it.contentDescription == label || (it as? TextView)?.text == label }.performClick()

  private fun Activity.tap(label: String) = window.decorView.tap(label)

  /**
   * Only a TextView whose whole text equals the string counts as shown.
   */
  private fun View.shows(text: String) = views(text).any { (it as? TextView)?.text?.toString() == text }

  private fun Activity.shows(text: String) = window.decorView.shows(text)

  /** The sheet the call screen opened last. */
  private fun sheet(): View = ShadowDialog.getLatestDialog().window!!.decorView

  /** The room's other side, held behind the tenant call, until both are connected. */
  private fun peer(role: String) {
    val other = args(role)
    // Starting with holdCurrent holds the tenant call while the peer joins, and the hold-swap then
    // brings the tenant call back to the front.
    SozvCallRuntime.start(app, SozvCallStartConfig("peer", other.isCaller, holdCurrent = true)) { SozvTenantRoomSignaling(other) }
    SozvCallRuntime.handleControlAction(app, "peer", "hold-swap")
    await("connected") {
      // The wait needs both the peer to be connected and the screen store to show the tenant call
      // as connected.
      SozvCallRuntime.connectedSinceElapsedMs("peer") != null && NativeCallScreenStore.current()?.let { it.callId == id && it.isConnected } == true
    }
  }

  private fun presentConnected(context: android.content.Context = app): Activity {
    // onEnded records "ended", which later checks expect exactly once.
    SozvTenantCall.present(context, args("caller"), onEnded = note("ended"))
    val screen = screen()
    assertTrue(SozvCallKit.isShowingCall(id))
    peer("callee")
    return screen
  }

  @Test
  fun aPresentedCallShowsItsScreenAndConnects() {
    val screen = presentConnected()
    assertTrue(SozvCallKit.isShowingCall(id))
    assertFalse(screen.shows("Calling…"))
    assertTrue(screen.shows("Courier #12"))
    // The callee side answered the caller's offer through the room's signals.
    assertTrue(room.signals.any { (role, event) -> role == "callee" && event == "external_webrtc_answer" })
    // A room without desk targets offers no transfer.
    await("desk targets") { SozvCallRuntime.deskTransfer(id)?.available == true }
    // The desk transfer state has already arrived, so the missing entry is not just a slow load.
    assertFalse(screen.shows("Transfer to…"))
    // The server relays that the peer has no microphone, and the screen learns it.
    backend.calls.sendToRoom(room.roomToken, "external_peer_media_state", mapOf("microphone" to false), "caller")
    await("peer without microphone") { NativeCallScreenStore.current()?.peerMicUnavailable == true }
  }

  @Test
  fun aCallIsTransferredToAnotherDeviceFromItsScreen() {
    // Two desk targets feed the transfer sheet: a phone marked online and a browser with no online
    // key.
    room.deskTargets += mapOf("id" to "phone:1", "kind" to "phone", "label" to "Desk phone", "online" to true)
    room.deskTargets += mapOf("id" to "browser:2", "kind" to "browser", "label" to "Office PC")
    // SozvForeground registers once per process; the host's start registers it with this test's Application.
    SozvForeground::class.java.getDeclaredField("attached").apply { isAccessible = true }.setBoolean(null, false)
    val host = Robolectric.buildActivity(MainActivity::class.java).setup()
    val screen = presentConnected(host.get())
    await("entry") { screen.shows("Transfer to…") }
    fun transferTo(label: String) {
      screen.tap("Transfer to…")
      val sheet = sheet()
      fun find(text: String) = sheet.views(text).single()
      // Each heading, label and subtitle must appear exactly once on the sheet, because single
      // throws otherwise.
      listOf("My devices", "Desk phone", "IP phone · online", "Office PC", "browser").forEach(::find)
      (find(label).parent as View).performClick()
      find("Transfer").performClick()
      // Ringing is confirmed both in the backend, whose transfer target carries the label, and on
      // screen.
      await("ringing") { (room.transfer?.get("target") as? Map<*, *>)?.get("label") == label && screen.shows("Calling $label…") }
    }
    transferTo("Desk phone")
    // The card goes as the session changes, before the server's reply.
    screen.tap("Cancel")
    // Idling runs the posted UI change, so the card is already gone before the backend clears the
    // transfer.
    shadowOf(Looper.getMainLooper()).idle()
    assertFalse(screen.shows("Calling Desk phone…"))
    await("cancelled") { room.transfer == null }

    transferTo("Office PC")
    // The server reports the transfer declined, and the screen keeps the call and shows a notice.
    backend.calls.sendToRoom(room.roomToken, "external_desk_transfer_state", mapOf("transfer" to room.transfer!! + ("status" to "declined")), "caller")
    await("declined") { screen.shows("Office PC declined — the call stays with you") && !screen.shows("Calling Office PC…") }

    transferTo("Office PC")
    // A completed transfer ends the call here: the screen finishes and onEnded fires once.
    backend.calls.sendToRoom(room.roomToken, "external_call_transferred", mapOf("to" to mapOf("label" to "Office PC")), "caller")
    await("ended here") { !SozvCallRuntime.hasActiveCall(id) && screen.isFinishing && events == listOf("ended") }
    host.pause().resume()
    await("transferred notice") { host.get().shows("Call transferred") }
  }

  @Test
  fun theOngoingCallServiceRunsWhileConnected() {
    presentConnected()
    val name = SozvOngoingCallService::class.java.name
    // Drains the started-service queue and keeps the last start aimed at the ongoing-call service.
    val started = generateSequence { shadowOf(app).nextStartedService }.last { it.component?.className == name }
    // Building and starting the service from that intent makes its foreground notification
    // readable, and that notification is titled with the contact name.
    val service = Robolectric.buildService(SozvOngoingCallService::class.java, started).create().startCommand(0, 1).get()
    assertEquals("Anna", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
    SozvTenantCall.end()
    // Ending the call stops the service.
    await("stopped") { shadowOf(app).nextStoppedService?.component?.className == name }
  }

  @Test
  fun anIncomingCallAcceptedOnItsScreenConnects() {
    // onAccepted fires on the Accept tap, and the peer then joins as caller.
    SozvTenantCall.showIncoming(app, args("callee"), onAccepted = note("accepted"))
    val screen = screen()
    assertTrue(screen.shows("Anna"))
    screen.tap("Accept")
    peer("caller")
    assertEquals(listOf("accepted"), events)
  }

  @Test
  fun anIncomingCallDeclinedEndsTheRoom() {
    SozvTenantCall.showIncoming(app, args("callee"), onDeclined = note("declined"))
    val screen = screen()
    // The ring watch joins the room before the decline goes out over it.
    val joined = System.currentTimeMillis() + 3_000
    await("watch") { System.currentTimeMillis() > joined }
    screen.tap("Decline")
    // The room records declined as its end reason, onDeclined fires once and the screen finishes.
    await("declined") { room.endReason == "declined" }
    assertEquals(listOf("declined"), events)
    assertTrue(screen.isFinishing)
  }

  @Test
  fun dialingFailsOrConnects() {
    // presentDialing shows a screen under its own id before any room exists.
    val failing = SozvTenantCall.presentDialing(app, mapOf("contactName" to "Anna"))
    assertEquals(failing, NativeCallScreenStore.current()?.callId)
    // failDialing with that id clears the dialing state and hides the screen.
    SozvTenantCall.failDialing(failing, "No route")
    assertFalse(SozvTenantCall.isDialing)
    assertNull(NativeCallScreenStore.current())

    val dialing = SozvTenantCall.presentDialing(app, mapOf("contactName" to "Anna"))
    assertTrue(SozvTenantCall.isDialing)
    // connectDialing moves the dialing screen onto the room's call and returns the room-derived
    // id.
    assertEquals(id, SozvTenantCall.connectDialing(app, dialing, args("caller")))
    peer("callee")
    assertEquals(id, SozvTenantCall.currentCallId)
  }

  @Test
  fun theUnansweredNoteRunsItsActionOnce() {
    SozvTenantCall.present(app, args("caller"))
    val screen = screen()
    // The note appears on the open screen once the looper has run, and tapping its action fires
    // the runnable once.
    SozvTenantCall.showUnanswered("Anna did not answer", "Call again", note("again"))
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(screen.shows("Anna did not answer"))
    screen.tap("Call again")
    assertEquals(listOf("again"), events)
  }

  @Test
  fun aMinimizedCallDocksAsAStripExpandsAndEnds() {
    val host = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val screen = presentConnected(host)
    // Minimizing finishes the activity and docks a "Return to call" strip in the host.
    screen.tap("Minimize call")
    assertTrue(screen.isFinishing)
    await("strip") { host.views("Return to call").isNotEmpty() }
    // expand reopens the call screen for the same id.
    SozvTenantCall.expand(app)
    assertEquals(id, NativeCallScreenStore.current()?.callId)
    assertEquals(NativeCallActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    SozvTenantCall.end()
    await("ended") { !SozvCallRuntime.hasActiveCall(id) && events == listOf("ended") }
    // Ending through the API leaves manual_leave as the room's end reason.
    assertEquals("manual_leave", room.endReason)
  }

  @Test
  fun permissionsFollowTheKindOfCall() {
    // Audio calls need the microphone and notification permissions, and video adds the camera
    // between them.
    val audio = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
    assertArrayEquals(audio, SozvTenantCall.requiredPermissions(false))
    assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS), SozvTenantCall.requiredPermissions(true))
  }

  @Test
  fun twoCallsSwapAndTwoDirectCallsDoNotMerge() {
    val screen = presentConnected()
    // A hold-swap on the tenant call puts the peer in front and the backend records the caller's
    // hold, and swapping back clears that hold.
    SozvCallKit.host.onControlAction(screen, "hold-swap", id)
    await("peer in front") { SozvCallRuntime.activeCallId() == "peer" && room.holds["caller"] == true }
    SozvCallKit.host.onControlAction(screen, "hold-swap", "peer")
    await("tenant in front") { SozvCallRuntime.activeCallId() == id && room.holds["caller"] == false }
    // Neither call is a room, so hold-merge only shows a notice.
    SozvCallKit.host.onControlAction(screen, "hold-merge", id)
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(screen.shows("Calls can be merged when one of them is a room"))
  }

  @Test
  fun aSecondCallAnsweredOverAnAgentCallShowsTheHeldRowWhoseSwitchSwapsTheCalls() {
    // An agent room call is in front when a second incoming call arrives on the regular room.
    val agentRoom = backend.calls.createRoom(agent = true)
    val agent = SozvChatAgent.builder("a1").name("Ava").build()
    SozvTenantCall.present(app, SozvTenantCallArgs(backend.url, agentRoom.roomToken, agentRoom.callerToken, contactName = "Ava", agent = agent))
    val screen = screen()
    SozvTenantCall.showIncoming(app, args("callee"))
    await("offer") { screen.views("Answer & hold").isNotEmpty() }
    screen.views("Answer & hold").single().performClick()
    // Answering holds the agent call, and the held row's switch is labelled with the held party's
    // name, so each tap swaps the two calls.
    await("held row") { SozvCallRuntime.heldCallId() != null && screen.views("Switch: Ava").isNotEmpty() }
    assertTrue(screen.shows("Anna"))
    screen.tap("Switch: Ava")
    await("agent call in front") { SozvCallRuntime.activeCallId() != id && screen.views("Switch: Anna").isNotEmpty() }
    screen.tap("Switch: Anna")
    await("second call in front") { SozvCallRuntime.activeCallId() == id && screen.views("Switch: Ava").isNotEmpty() }
  }

  /**
   * The room's group names the caller with [kind] beside Anna, a client, and the server's directory
   * lists a driver; the presented call's group button opens the participants.
   */
  private fun group(kind: String): Activity {
    // The backend directory has one section holding one worker.
    room.directory += mapOf("title" to "Drivers", "items" to listOf(mapOf("id" to "w1", "name" to "Boris Orlov", "kind" to "worker")))
    backend.calls.setGroup(room.roomToken, listOf(
      mapOf("peer" to "caller", "display_name" to "Dana Fox", "kind" to kind),
      mapOf("peer" to "callee", "display_name" to "Anna Lee", "kind" to "person"),
    ))
    SozvTenantCall.present(app, args("caller"))
    val screen = screen()
    // The group button shows once the room's group has been read.
    await("the group button") { screen.shows("Add to call") }
    screen.tap("Add to call")
    assertTrue(sheet().shows("Anna Lee · client") && sheet().shows("on the line") && sheet().shows("you"))
    return screen
  }

  @Test
  fun aDriverAddedFromTheServersDirectoryIsCalledIntoTheGroup() {
    // With kind worker the sheet offers no Transfer, and a worker is labelled as a driver.
    val screen = group("worker")
    assertFalse(sheet().shows("Transfer"))
    sheet().tap("Add to call")
    await("the directory") { sheet().shows("Boris Orlov · driver") }
    sheet().tap("Boris Orlov · driver")
    // The invite makes the group active, so the screen shows the participant count and Anna Lee's
    // initials.
    await("the active group") { screen.shows("2 participants") }
    assertTrue(screen.shows("AL"))
    screen.tap("Participants")
    assertTrue(sheet().shows("Boris Orlov · driver") && sheet().shows("calling…"))
    // The backend's newest group entry carries the directory id and the invited status.
    assertEquals(mapOf("external_user_id" to "w1", "status" to "invited"), room.group.last().filterKeys { it == "external_user_id" || it == "status" })
  }

  @Test
  fun theHostHearsEachGroupStateAndItsDirectoryServesTheDesksTransfer() {
    val states = mutableListOf<SozvGroupStateSnapshot>()
    SozvTenantCall.onGroupStateChanged = { states += it }
    // This host directory replaces the server's, and of its two items, inviting x9 ends with
    // invite_forbidden.
    SozvTenantCall.groupDirectory = object : SozvGroupDirectoryProvider {
      override fun directory(roomToken: String?, query: String?, mode: SozvGroupDirectoryMode, callback: (List<SozvGroupDirectorySection>) -> Unit) =
        callback(listOf(SozvGroupDirectorySection("Shift", listOf(SozvGroupDirectoryItem("w1", "Boris Orlov", "Night shift"), SozvGroupDirectoryItem("x9", "Nobody")))))
    }
    // With kind desk the sheet offers Transfer.
    val screen = group("desk")
    sheet().tap("Transfer")
    shadowOf(Looper.getMainLooper()).idle()
    // A directory item appears as its name and subtitle joined by a middle dot.
    sheet().tap("Boris Orlov · Night shift")
    await("the transfer") { states.lastOrNull()?.consulting == true }
    // There are two snapshots: inactive, then active once the transfer began.
    assertEquals(listOf(false, true), states.map { it.active })
    // During the consultation the callee is held, and the new peer appears as g2 and is not held.
    assertEquals(listOf("caller" to false, "callee" to true, "g2" to false), states.last().participants.map { it.peer to it.hold })
    screen.tap("Participants")
    assertTrue(sheet().shows("on hold") && sheet().shows("transferring…"))
    sheet().tap("Transfer")
    shadowOf(Looper.getMainLooper()).idle()
    sheet().tap("Nobody")
    // The failed invite's error code is shown inside the generic message.
    await("the error") { screen.shows("Something went wrong (invite_forbidden), try again") }
  }
}
