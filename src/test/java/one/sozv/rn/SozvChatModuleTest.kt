/*
 * Tests the "SozvChat" native module by taking it from the React context the app start created and
 * calling each method as JS would, with JSON strings and PromiseImpl promises. Device events the
 * module emits are captured in events through the context's deviceEventListener, and actions()
 * picks one field from the events of one name. call() waits until the promise settles, so each
 * assertion reads a settled value or error code. After each test the voice session and tenant call
 * are ended and the test waits for no live call before destroying the activity and closing the
 * backend.
 */
package one.sozv.rn

import android.Manifest
import android.app.Activity
import backend.Backend
import backend.ChatBackend
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.lorradex.MainActivity
import com.lorradex.MainApplication
import java.util.concurrent.CopyOnWriteArrayList
import one.sozv.awaitOnMain
import one.sozv.chatkit.NativeDirectChatActivity
import one.sozv.chatkit.SozvAgentContextStore
import one.sozv.chatkit.call.NativeCallActivity
import one.sozv.chatkit.call.SozvCallRuntime
import one.sozv.chatkit.call.SozvTenantCall
import one.sozv.chatkit.voice.SozvAgentVoice
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Module "SozvChat" as the app start creates it, each method family called as JS calls it. */
@RunWith(RobolectricTestRunner::class)
class SozvChatModuleTest {
  private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val host: Activity = controller.get()
  private val instance = (host.application as MainApplication).reactNativeHost.reactInstanceManager
  /**
   * Looked up only after the activity's setup, from the instance's current context.
   */
  private val module = instance.currentReactContext.getNativeModule("SozvChat") as SozvChatModule
  private val backend = ChatBackend()
  private val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()

  init {
    // Assumes every emitted payload is a ReadableMap; events keeps name and map as a pair.
    instance.currentReactContext.deviceEventListener = { name, data -> events += name to (data as ReadableMap).toHashMap() }
    shadowOf(host.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
  }

  @After
  fun stop() {
    SozvAgentVoice.current?.end()
    SozvTenantCall.end()
    await("no calls") { !SozvCallRuntime.hasLiveCallOtherThan(null) }
    SozvAgentVoice.setEnabled(false)
    controller.pause().stop().destroy()
    backend.close()
  }

  private fun await(what: String, condition: () -> Boolean) = awaitOnMain(what, { events }, condition = condition)

  /** Calls [method] with a fresh promise and returns it once settled. */
  private fun call(method: (PromiseImpl) -> Unit): PromiseImpl {
    val promise = PromiseImpl()
    method(promise)
    // Waits on the main thread until the promise settles, whether resolved or rejected.
    await("promise") { promise.settled }
    return promise
  }

  /**
   * Defaults select the "action" field of sozvChatAction events; agent voice events are read as
   * onAgentVoiceEvent with key "state".
   */
  private fun actions(name: String = "sozvChatAction", key: String = "action") = events.filter { it.first == name }.map { it.second[key] }

  /**
   * Each call consumes one started intent; null when none is left.
   */
  private fun started() = shadowOf(host).nextStartedActivity?.component?.className

  /**
   * Creates a fresh room and caller args for it; with agent = true the room is an agent room and
   * the JSON gets an agent a1.
   */
  private fun callJson(agent: Boolean = false): String {
    val room = backend.calls.createRoom(agent = agent)
    val json = JSONObject().put("apiBaseUrl", backend.url).put("roomToken", room.roomToken).put("participantToken", room.callerToken)
      .put("role", "caller").put("contactName", "Anna").put("locale", "en")
    if (agent) json.put("agent", JSONObject().put("id", "a1").put("name", "Ava"))
    return json.toString()
  }

  @Test
  fun availabilityAndTheChatFamily() {
    assertEquals(true, call { module.isAvailable(it) }.value)
    assertEquals(true, module.getConstants()["hasAgentQuickBar"])
    // Both malformed JSON and JSON missing the chat fields reject with sozv_chat_bad_args.
    assertEquals("sozv_chat_bad_args", call { module.present("{chatId:", it) }.errorCode)
    assertEquals("sozv_chat_bad_args", call { module.present("""{"apiBaseUrl":"${backend.url}"}""", it) }.errorCode)

    val room = backend.calls.createRoom()
    val chat = JSONObject().put("chatId", room.roomToken).put("apiBaseUrl", backend.url).put("roomToken", room.roomToken)
      .put("participantToken", room.callerToken).put("contactName", "Anna").put("closedRating", 9)
    assertEquals(true, call { module.present(chat.toString(), it) }.value)
    assertEquals(NativeDirectChatActivity::class.java.name, started())
    assertEquals(true, call { module.sendMessage(chat.put("text", "hello").toString(), it) }.value)
    // An unknown chat resolves false instead of rejecting.
    assertEquals(false, call { module.sendMessage("""{"chatId":"c1","apiBaseUrl":"${backend.url}"}""", it) }.value)
    assertEquals(true, call { module.dismiss(it) }.value)

    module.setAgentContext("""{"screen":"cart"}""", "a1")
    assertEquals("cart", SozvAgentContextStore.shared.contextFor("a1")!!.getString("screen"))
    // Invalid JSON with a null agent id leaves no stored context for a1.
    module.setAgentContext("not json", null)
    assertNull(SozvAgentContextStore.shared.contextFor("a1"))
  }

  @Test
  fun sdkChatActionsReachJsUntilTheReactInstanceIsGone() {
    module.onChatAction("closed_chat_rate", JSONObject().put("chatId", "c1").put("rating", 4))
    assertEquals(listOf("closed_chat_rate"), actions())
    // single() also proves exactly one event was emitted.
    assertEquals(4, events.single().second["rating"])
    // After the instance is destroyed, neither chat actions nor the voice toggle emit anything, so
    // the count stays at 1.
    instance.destroy()
    module.onChatAction("closed_chat_rate", JSONObject())
    module.setAgentVoiceEnabled(true)
    assertEquals(1, events.size)
  }

  @Test
  fun theCallFamily() {
    // With false, two permissions are required, the microphone first.
    assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS), (call { module.requiredPermissions(false, it) }.value as ReadableArray).toArrayList())
    // The inset is 0.0 before a call is minimized and positive once the strip has been reported.
    assertEquals(0.0, call { module.getMinimizedStripInset(it) }.value)
    assertEquals(true, call { module.presentCall(callJson(), it) }.value)
    assertEquals(NativeCallActivity::class.java.name, started())
    await("call active") { SozvTenantCall.isActive }
    module.minimizeCall()
    await("minimized") { "call_minimized" in actions() }
    await("strip inset") { "minimized_strip" in actions() }
    assertTrue((call { module.getMinimizedStripInset(it) }.value as Double) > 0)
    module.expandCall()
    await("expanded") { "call_expanded" in actions() }
    assertEquals(true, call { module.showUnanswered("""{"text":"No answer","actionTitle":"Call back"}""", it) }.value)
    module.endCall()
    await("ended") { "call_ended" in actions() && !SozvCallRuntime.hasLiveCallOtherThan(null) }

    // presentDialing resolves a dialing id, which failDialing, connectDialing and the
    // dialing_cancelled event refer to.
    val dialingId = call { module.presentDialing("""{"contactName":"Anna","subtitle":null}""", it) }.value as String
    assertEquals(true, call { module.failDialing(dialingId, "busy", it) }.value)
    val cancelled = call { module.presentDialing("""{"contactName":"Anna"}""", it) }.value as String
    // Ending while still dialing cancels, and the last event carries that dialing id.
    module.endCall()
    await("cancelled") { "dialing_cancelled" in actions() }
    assertEquals(cancelled, events.last().second["dialingId"])
    val next = call { module.presentDialing("""{"contactName":"Anna"}""", it) }.value as String
    assertEquals(true, call { module.connectDialing(next, callJson(), it) }.value)
    module.endCall()
    await("no call") { !SozvCallRuntime.hasLiveCallOtherThan(null) }
    assertEquals(true, call { module.showIncoming(callJson(), it) }.value)
    await("incoming") { SozvTenantCall.isActive }
    // Ending a ringing incoming call reports call_declined.
    module.endCall()
    await("declined") { "call_declined" in actions() }
  }

  @Test
  fun theAgentVoiceFamily() {
    module.setAgentVoiceEnabled(true)
    // Voice args without an agent reject with sozv_voice_bad_args.
    assertEquals("sozv_voice_bad_args", call { module.presentAgentVoice(callJson(), null, it) }.errorCode)
    // The second argument is an options JSON; the session resolves true and then reports the
    // listening state.
    assertEquals(true, call { module.presentAgentVoice(callJson(agent = true), """{"earcon":false}""", it) }.value)
    await("listening") { "listening" in actions("onAgentVoiceEvent", "state") }
  }

  @Test
  fun theIncomingFamily() {
    val incoming = Backend("token", "app")
    try {
      // Invalid JSON resolves false rather than rejecting.
      assertEquals(false, call { module.configureIncomingCalls("{nope", it) }.value)
      assertEquals(true, call { module.configureIncomingCalls("""{"apiBaseUrl":"${incoming.url}"}""", it) }.value)
      assertEquals(true, (call { module.incomingCallsStatus(it) }.value as ReadableMap).getBoolean("configured"))
      assertEquals(true, call { module.openIncomingCallsSettings("notifications", it) }.value)
      val push = incoming.incoming.ring("Anna", "http://127.0.0.1:9/rooms/r1?token=p1&role=callee")
      // A push of another type is not claimed.
      assertEquals(false, call { module.handleIncomingPush("""{"type":"chat"}""", it) }.value)
      assertEquals(true, call { module.handleIncomingPush(JSONObject(push).toString(), it) }.value)
      val callId = SozvIncomingInfo.parse(push)!!.callId
      // Failing the same call a second time resolves false.
      assertEquals(true, call { module.failIncoming(callId, "host", it) }.value)
      assertEquals(false, call { module.failIncoming(callId, "host", it) }.value)
      // Resolves null.
      assertNull(call { module.getVoipToken(it) }.value)
    } finally {
      incoming.close()
    }
  }
}
