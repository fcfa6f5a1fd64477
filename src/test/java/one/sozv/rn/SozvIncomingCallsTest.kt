/*
 * Tests incoming calls as the SozvChat module handles them: a Backend rings pushes that point into
 * rooms of a ChatBackend, and the push data goes to handleIncomingPush. The test answers,
 * declines, cancels or fails calls through the call screen, the ringing notification's actions or
 * module methods. Module events are captured as maps, and actions() reduces them to their "action"
 * names, dropping minimized_strip. Tests that go through the notification lock the keyguard first;
 * the one that opens the call screen directly does not. An answered call connects only once
 * connects() starts the room's caller side in the same runtime, and stop() ends that caller first.
 */
package one.sozv.rn

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import backend.Backend
import backend.ChatBackend
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.WritableMap
import com.lorradex.MainActivity
import com.lorradex.MainApplication
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import one.sozv.awaitOnMain
import one.sozv.chatkit.call.NativeCallActivity
import one.sozv.chatkit.call.NativeCallScreenStore
import one.sozv.chatkit.call.SozvCallRuntime
import one.sozv.chatkit.call.SozvCallStartConfig
import one.sozv.chatkit.call.SozvTenantCall
import one.sozv.chatkit.call.SozvTenantCallArgs
import one.sozv.chatkit.call.SozvTenantRoomSignaling
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Incoming calls as the JS bridge drives them (SozvChatModule), against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SozvIncomingCallsTest {
  private val app = RuntimeEnvironment.getApplication()
  private val backend = Backend("token", "app")
  private val chat = ChatBackend()
  private val host = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val react = (app as MainApplication).reactNativeHost.reactInstanceManager.currentReactContext
  // The bridge module as JS reaches it: the one the app's package registered.
  private val module = react.getNativeModule("SozvChat") as SozvChatModule
  private val events = CopyOnWriteArrayList<Map<String, Any?>>()
  /**
   * Shadows used to lock or unlock the keyguard and to read posted notifications.
   */
  private val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
  private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

  @Before
  fun configure() {
    react.deviceEventListener = { _, data -> events += (data as WritableMap).toHashMap() }
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
    // Each test starts configured for the backend, with both permissions granted.
    assertEquals(true, call { module.configureIncomingCalls(JSONObject().put("apiBaseUrl", backend.url).toString(), it) })
  }

  @After
  fun stop() {
    // The caller hangs up first: its call holds the callee's only because both run in this JVM.
    SozvCallRuntime.endCall("caller", "test-over")
    // The wait for the caller to go comes before the tenant call is ended.
    await("caller gone") { !SozvCallRuntime.hasActiveCall("caller") }
    SozvTenantCall.end()
    // Ends the active and the held call, whichever exist.
    listOfNotNull(SozvCallRuntime.activeCallId(), SozvCallRuntime.heldCallId()).forEach { SozvCallRuntime.endCall(it, "test-over") }
    // An answered call's end reaches the incoming flow once its runtime has closed.
    await("no calls") { !SozvCallRuntime.hasLiveCallOtherThan(null) && ("incoming_answered" !in actions() || "call_ended" in actions()) }
    // Clears the configuration, then advances the main looper two minutes so delayed tasks run
    // before teardown.
    call { module.configureIncomingCalls(null, it) }
    idle(Duration.ofMinutes(2))
    (opened + host).forEach { it.pause().stop().destroy() }
    backend.close()
    chat.close()
  }

  /**
   * Idles the looper once and returns the value without waiting further, so it suits methods that
   * settle within that idle; a rejected promise yields null.
   */
  private fun call(block: (Promise) -> Unit): Any? = PromiseImpl().also(block).also { idle() }.value

  /**
   * Duration.ZERO runs only tasks already due.
   */
  private fun idle(duration: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(duration)

  private fun await(what: String, condition: () -> Boolean) = awaitOnMain(what, { actions() }, condition = condition)

  private fun push(data: Map<String, String>) = call { module.handleIncomingPush(JSONObject(data).toString(), it) }

  private fun actions() = events.map { it["action"] }.filter { it != "minimized_strip" }

  /** A call rung into a new room of the chat backend; the push data. */
  private fun ring(expiresInMs: Long = 30_000): Pair<Map<String, String>, backend.CallRooms.Room> {
    val room = chat.calls.createRoom()
    // The push points at the room's join URL with the callee token and role=callee, expiring after
    // 30 s by default; the room comes back with it.
    return backend.incoming.ring("Anna", "${chat.url}/rooms/${room.roomToken}?token=${room.calleeToken}&role=callee", expiresInMs = expiresInMs) to room
  }

  /**
   * The notification posted under id 20641, or null once declined or failed.
   */
  private fun ringing(): Notification? = notifications.getNotification(20641)

  /**
   * Sends the PendingIntent of the single action with that title; throws unless exactly one
   * matches.
   */
  private fun Notification.tap(title: String) = actions.single { it.title == title }.actionIntent.send()

  /**
   * Initialized with the instance, so it exists before any test or stop() uses it.
   */
  private val opened = mutableListOf<ActivityController<*>>()

  /** The next activity started of [type], created and resumed; destroyed after the test, as Android would. */
  private fun <T : Activity> open(type: Class<T>): T =
    Robolectric.buildActivity(type, generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == type.name }).setup().also { opened += it }.get()

  /** The room's caller joins, held behind the answered call, until both sides are connected. */
  private fun connects(room: backend.CallRooms.Room) {
    await("answered") { "incoming_answered" in actions() }
    val caller = SozvTenantCallArgs(chat.url, room.roomToken, room.callerToken, "caller", contactName = "Anna")
    // Starts a "caller" call with holdCurrent set, then sends hold-swap for it, and waits until
    // both the runtime and the call screen report connected.
    SozvCallRuntime.start(app, SozvCallStartConfig("caller", true, holdCurrent = true)) { SozvTenantRoomSignaling(caller) }
    SozvCallRuntime.handleControlAction(app, "caller", "hold-swap")
    await("connected") { SozvCallRuntime.connectedSinceElapsedMs("caller") != null && NativeCallScreenStore.current()?.isConnected == true }
  }

  @Test
  fun configureStatusAndSettings() {
    val status = call { module.incomingCallsStatus(it) } as WritableMap
    // Configured with both permissions granted, all three flags are true.
    assertEquals(listOf(true, true, true), listOf(status.getBoolean("configured"), status.getBoolean("notifications"), status.getBoolean("microphone")))
    // Without apiBaseUrl the configuration is refused; the JSON "null" is accepted and clears it.
    assertEquals(false, call { module.configureIncomingCalls("""{"locale":"en"}""", it) })
    assertEquals(true, call { module.configureIncomingCalls("null", it) })
    assertFalse((call { module.incomingCallsStatus(it) } as WritableMap).getBoolean("configured"))

    // Each settings kind maps to the intent action it should start; a null kind opens the app
    // details screen.
    val screens = mapOf("fullScreenIntent" to Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, "notifications" to Settings.ACTION_APP_NOTIFICATION_SETTINGS,
      "doNotDisturb" to Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, null to Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
    for ((kind, action) in screens) {
      assertEquals(true, call { module.openIncomingCallsSettings(kind, it) })
      assertEquals(action, shadowOf(app).nextStartedActivity.action)
    }
  }

  @Test
  fun aForegroundPushRingsTheCallScreenAndAcceptConnects() {
    // Reconfigured with locale "es", so the call screen labels are Spanish and the pushed subtitle
    // is shown.
    call { module.configureIncomingCalls(JSONObject().put("apiBaseUrl", backend.url).put("locale", "es").toString(), it) }
    val (data, room) = ring()
    assertEquals(true, push(data + ("subtitle" to "Crane 14")))
    open(NativeCallActivity::class.java).window.decorView.let { view ->
      val seen = { text: String -> ArrayList<View>().also { view.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT or View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) } }
      assertTrue(seen("Crane 14").isNotEmpty())
      assertTrue(seen("Rechazar").isNotEmpty())
      // Matches both text and description, so the button is picked by its content description.
      seen("Aceptar").single { it.contentDescription == "Aceptar" }.performClick()
    }
    connects(room)
    assertEquals(listOf("incoming_ringing", "incoming_accepted", "incoming_answered"), actions())
    // The server marks the call answered.
    assertEquals("answered", backend.incoming.calls[data["call_id"]]!!.state)
  }

  @Test
  fun aBackgroundPushsAcceptPassesTheMicrophoneGateAndConnects() {
    keyguard.setKeyguardLocked(true)
    // With the microphone denied, Accept goes through the incoming activity and then the
    // permission gate.
    shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
    val (data, room) = ring()
    push(data)
    ringing()!!.tap("Accept")
    open(SozvIncomingCallActivity::class.java)
    val gate = open(SozvPermissionActivity::class.java)
    keyguard.setKeyguardLocked(false)
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    val request = shadowOf(gate).lastRequestedPermission
    // An all-zero result array means PERMISSION_GRANTED for each requested permission.
    gate.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
    connects(room)
    assertEquals(listOf("incoming_ringing", "incoming_accepted", "incoming_answered"), actions())
  }

  @Test
  fun theNotificationsDeclineReachesTheServer() {
    keyguard.setKeyguardLocked(true)
    val (data, _) = ring()
    push(data)
    ringing()!!.tap("Decline")
    // The decline reaches the server before the events are checked; the idle lets the module's
    // event be delivered.
    await("declined") { backend.incoming.calls[data["call_id"]]!!.state == "declined" }
    idle()
    assertEquals(listOf("incoming_ringing", "incoming_declined"), actions())
    // Declining removes the ringing notification.
    assertEquals(null, ringing())
  }

  @Test
  fun aCancelAndATimeoutLeaveAMissedCall() {
    keyguard.setKeyguardLocked(true)
    val (first, _) = ring()
    push(first)
    push(mapOf("action" to "cancel", "call_id" to first.getValue("call_id")))
    // A cancel push turns the ringing call into a missed one with a notification under id 20642;
    // it is cancelled so the later check needs a new one.
    assertTrue(notifications.getNotification(20642) != null)
    app.getSystemService(NotificationManager::class.java)!!.cancel(20642)
    push(ring(expiresInMs = 2_000).first)
    // The second ring expires after 2 s, so 20 s of idling reports it missed with reason
    // "timeout".
    idle(Duration.ofSeconds(20))
    assertTrue(notifications.getNotification(20642) != null)
    assertEquals(listOf("incoming_ringing", "incoming_missed", "incoming_ringing", "incoming_missed"), actions())
    assertEquals(listOf("cancel", "timeout"), events.filter { it["action"] == "incoming_missed" }.map { it["reason"] })
  }

  @Test
  fun aPushDuringACallIsBusyAndOneWithoutItsFieldsIsNotClaimed() {
    keyguard.setKeyguardLocked(true)
    val (first, _) = ring()
    push(first)
    // A second ring while one is ringing is reported busy.
    push(ring().first)
    assertEquals(listOf("incoming_ringing", "incoming_busy"), actions())
    // A ring push without its call fields is not claimed and emits nothing.
    assertEquals(false, push(mapOf("action" to "ring", "room_call" to "true")))
  }

  @Test
  fun theHostFailsTheRingingCall() {
    keyguard.setKeyguardLocked(true)
    val (data, _) = ring()
    push(data)
    // An unknown call id resolves false; the ringing call's id resolves true and removes its
    // notification.
    assertEquals(false, call { module.failIncoming("other", "x", it) })
    assertEquals(true, call { module.failIncoming(data.getValue("call_id"), "x", it) })
    assertEquals(null, ringing())
  }
}
