/*
 * Tests SozvAgentVoice under Robolectric against rooms of a local ChatBackend. Each test presents
 * or prewarms an agent voice session from a MainActivity host, then drives the started
 * SozvAgentVoiceActivity by walking its view tree and tapping views. It checks three records: the
 * listener's event strings, the room's signals on the backend, and log lines under the
 * SozvAgentVoice tag. The @Before step grants the microphone and turns voice on. The @After step
 * ends the session and the tenant call, waits until the call runtime reports no live call, turns
 * voice off and destroys every controller in screens, so SDK-wide state does not carry into the
 * next test.
 */
package one.sozv.chatkit.voice

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import backend.CallRooms
import backend.ChatBackend
import com.lorradex.MainActivity
import java.util.concurrent.CopyOnWriteArrayList
import one.sozv.awaitOnMain
import one.sozv.chatkit.SozvAgentSnippetEvent
import one.sozv.chatkit.SozvAgentStrings
import one.sozv.chatkit.SozvChatAgent
import one.sozv.chatkit.SozvSnippetAction
import one.sozv.chatkit.call.NativeCallActivity
import one.sozv.chatkit.call.SozvCallRuntime
import one.sozv.chatkit.call.SozvMicAccess
import one.sozv.chatkit.call.SozvTenantCall
import one.sozv.chatkit.call.SozvTenantCallArgs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSpeechRecognizer

/** Agent voice from SozvAgentVoice.present, with the backend stand-in playing the agent's side of the room. */
@RunWith(RobolectricTestRunner::class)
class SozvAgentVoiceTest {
  private val app = RuntimeEnvironment.getApplication()
  private val backend = ChatBackend()
  /**
   * Holds every activity controller the test builds so stop() can destroy them; a test that
   * destroys one itself removes it from here first.
   */
  private val screens = ArrayList<ActivityController<out Activity>>()
  /**
   * Built and resumed on construction; the SDK starts its screens from this activity, and they are
   * read back through its nextStartedActivity.
   */
  private val host = Robolectric.buildActivity(MainActivity::class.java).setup().also { screens += it }.get()
  private val agent = SozvChatAgent.builder("a1").name("Ava").build()
  /**
   * A copy-on-write list, so it can be read while listener callbacks append to it.
   */
  private val events = CopyOnWriteArrayList<String>()
  /**
   * Flattens each callback into one string so tests can match with containsAll or count; for
   * example a final user line "find a pharmacy" becomes "user:find a pharmacy:true".
   */
  private val listener = object : SozvAgentVoiceListener {
    override fun onState(state: SozvAgentVoiceState) { events += "state:${state.wire}" }
    override fun onTranscript(role: String, text: String, isFinal: Boolean) { events += "$role:$text:$isFinal" }
    override fun onSnippet(event: SozvAgentSnippetEvent) { events += "snippet:${event.snippet.title}" }
    override fun onSnippetAction(action: SozvSnippetAction) { events += "action:${action.id}" }
    override fun onCollapsedChanged(collapsed: Boolean) { events += "collapsed:$collapsed" }
    override fun onEnded(reason: String) { events += "ended:$reason" }
  }

  @Before
  fun voiceOn() {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    SozvAgentVoice.setEnabled(true)
  }

  @After
  fun stop() {
    // The order matters: the session and the tenant call are ended first, and voice is disabled
    // and screens destroyed only after the runtime has dropped every call.
    SozvAgentVoice.current?.end()
    SozvTenantCall.end()
    // Passing null excludes no call id, so any live call keeps the wait going.
    await("no calls") { !SozvCallRuntime.hasLiveCallOtherThan(null) }
    SozvAgentVoice.setEnabled(false)
    screens.forEach { it.pause().stop().destroy() }
    backend.close()
  }

  /**
   * Builds caller args in locale "en" for the room; passing agent = null gives args with no agent.
   */
  private fun args(room: CallRooms.Room, agent: SozvChatAgent? = this.agent) =
    SozvTenantCallArgs(backend.url, room.roomToken, room.callerToken, "caller", locale = "en", agent = agent)

  /**
   * Waits through awaitOnMain until condition holds, handing it the label and the events list.
   */
  private fun await(what: String, condition: () -> Boolean) = awaitOnMain(what, { events }, condition = condition)

  /** The voice screen the SDK started last. */
  private fun screen(): Activity =
    Robolectric.buildActivity(SozvAgentVoiceActivity::class.java, shadowOf(host).nextStartedActivity).setup().also { screens += it }.get()

  /**
   * Pre-order list of the view and all its descendants; a view that is not a ViewGroup yields only
   * itself.
   */
  private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

  /**
   * Only views currently shown count, so text on hidden views cannot satisfy an assertion.
   */
  private fun texts(a: Activity) = views(a.window.decorView).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

  private fun tap(a: Activity, match: (View) -> Boolean) {
    // Throws NoSuchElementException when no shown, clickable view matches.
    views(a.window.decorView).first { it.isShown && it.isClickable && match(it) }.performClick()
    // Idling the main looper runs the work the click posted before the test reads state.
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * Log messages under the SozvAgentVoice tag; tests match them by their "mark …" prefix.
   */
  private fun marks() = ShadowLog.getLogsForTag("SozvAgentVoice").map { it.msg }

  @Test
  fun withVoiceOffPresentOpensTheCallScreenInstead() {
    // With voice off, present returns null and falls back to the plain call screen, and the
    // listener receives nothing.
    SozvAgentVoice.setEnabled(false)
    val room = backend.calls.createRoom(agent = true)
    assertNull(SozvAgentVoice.present(host, args(room), listener = listener))
    assertEquals(NativeCallActivity::class.java.name, shadowOf(host).nextStartedActivity.component?.className)
    // The agent offers on a plain agent call, and the call connects.
    await("connected") { SozvCallRuntime.connectedSinceElapsedMs(SozvTenantCall.callIdFor(room.roomToken)) != null }
    // The first agent_call_start signal's payload has no "ui" entry on this fallback path.
    assertNull(room.signals.first { it.second == "agent_call_start" }.third["ui"])
    assertTrue(events.isEmpty())
  }

  @Test
  fun theScreenFollowsTheSessionAndTheListenerHearsEachStep() {
    val room = backend.calls.createRoom(agent = true)
    // With voice on, present returns a session, so the non-null assertion holds.
    val session = SozvAgentVoice.present(host, args(room), listener = listener)!!
    var screen = screen()
    // Screen text is checked only after the agent is ready.
    await("ready") { session.isAgentReady }
    assertNotNull(SozvCallRuntime.connectedSinceElapsedMs(SozvTenantCall.callIdFor(room.roomToken)))
    assertTrue("Listening" in texts(screen) && "Ava" in texts(screen))

    views(screen.window.decorView).filterIsInstance<EditText>().single().setText("find a pharmacy")
    tap(screen) { it.contentDescription == "Send" }
    await("snippet") { "snippet:Find a pharmacy" in events }
    // The call's transcript echoes the typed line; the listener heard it once, when it was sent.
    assertEquals(1, events.count { it == "user:find a pharmacy:true" })
    // containsAll checks presence, not order.
    assertTrue(events.containsAll(listOf("user:find a pharmacy:true", "state:thinking", "state:speaking", "agent:You said: find a pharmacy. Here is what I found about it.:true")))
    await("card shown") { "Find a pharmacy" in texts(screen) }
    tap(screen) { it is TextView && it.text == "Details" }
    // Tapping "Details" sends the action id to the backend agent, which answers with "details:
    // find a pharmacy.".
    await("action at the agent") { backend.agentActions().any { it["actionId"] == "details" } && "agent:details: find a pharmacy.:true" in events }
    assertTrue("action:details" in events)

    tap(screen) { it.contentDescription == "Minimize" }
    // Minimize finishes the screen and marks the session collapsed.
    assertTrue(screen.isFinishing && session.isCollapsed && "collapsed:true" in events)
    // This controller is removed from screens and destroyed by hand later, after the expanded
    // screen exists.
    val collapsed = screens.removeAt(screens.lastIndex)
    // expand() starts a new voice activity, which screen() then builds.
    session.expand()
    screen = screen()
    assertTrue("collapsed:false" in events)
    // The collapsed screen going away late leaves the new one in place.
    collapsed.pause().stop().destroy()
    assertFalse(session.isCollapsed)

    tap(screen) { it.contentDescription == "End" }
    // A local End tap reports "local-hangup" and the backend room records an end reason.
    await("ended") { "ended:local-hangup" in events && room.endReason != null }
    assertTrue(screen.isFinishing)
    assertEquals(SozvAgentVoiceState.ENDED, session.state)
  }

  @Test
  fun thePrerollRecognizerFeedsTheFirstUtterance() {
    // With on-device recognition available, present creates a SpeechRecognizer; the idle at the
    // next step lets it be created before it is fetched.
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
    val room = backend.calls.createRoom(agent = true)
    SozvAgentVoice.present(host, args(room), listener = listener)!!
    shadowOf(Looper.getMainLooper()).idle()
    val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    // Builds a results bundle in the form SpeechRecognizer callbacks carry.
    fun heard(text: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }
    recognizer.triggerOnReadyForSpeech(Bundle())
    recognizer.triggerOnPartialResults(heard("book a"))
    recognizer.triggerOnResults(heard("book a table"))
    // Checked without waiting, so partial (false) and final (true) results reach the listener
    // while the trigger calls run.
    assertTrue(events.containsAll(listOf("user:book a:false", "user:book a table:true")))
    // The phrase goes into the room once the agent's call has started, and the agent answers it.
    await("answer") { "agent:You said: book a table. Here is what I found about it.:true" in events }
    // The agent's transcript of the phrase is not shown a second time.
    assertEquals(1, events.count { it == "user:book a table:true" })
  }

  @Test
  fun aPrewarmedRoomStartsWithItsWarmMedia() {
    val room = backend.calls.createRoom(agent = true)
    // Prewarm returns true, and the room then sees agent_call_prepare before present is called.
    assertTrue(SozvAgentVoice.prewarm(app, args(room)))
    await("prepared") { room.signals.any { it.second == "agent_call_prepare" } }
    val session = SozvAgentVoice.present(host, args(room), listener = listener)!!
    await("ready") { session.isAgentReady }
    val offer = (room.signals.first { it.second == "agent_call_start" }.third["offer"] as Map<*, *>)["sdp"].toString()
    // The offer SDP carries a marker from the prewarmed media, and the log records a prewarm hit
    // with its age.
    assertTrue("sozv_android_audio_prewarm" in offer)
    assertTrue(marks().any { it.startsWith("mark prewarm ") && "hit age=" in it })
  }

  @Test
  fun aDeniedMicrophoneShowsTheDeniedState() {
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
    // Overrides the @Before grant, so the voice screen requests the microphone with
    // SozvMicAccess.REQUEST_CODE.
    shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
    val room = backend.calls.createRoom(agent = true)
    SozvAgentVoice.present(host, args(room), listener = listener)!!
    val screen = screen()
    val request = shadowOf(screen).lastRequestedPermission
    assertEquals(SozvMicAccess.REQUEST_CODE, request.requestCode)
    assertTrue(Manifest.permission.RECORD_AUDIO in request.requestedPermissions)
    // Delivering PERMISSION_DENIED makes the screen show the "dict_denied" string in locale "en".
    screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
    assertTrue(SozvAgentStrings.t("en", "dict_denied") in texts(screen))
    // The preroll that waited for the microphone gives up.
    assertTrue(marks().any { it.startsWith("mark preroll_unavailable ") && it.endsWith("permission") })
  }

  @Test
  fun argsWithoutAnAgentAreRefused() {
    val room = backend.calls.createRoom(agent = true)
    // Without an agent, present still returns a session, but it has failed with the "call_refused"
    // string, no tenant call is started and the room gets no signals.
    val session = SozvAgentVoice.present(host, args(room, agent = null), listener = listener)!!
    assertEquals(SozvAgentVoiceState.FAILED, session.state)
    assertEquals(SozvAgentStrings.t(null, "call_refused"), session.failureReason)
    assertTrue("state:failed" in events)
    assertNull(SozvTenantCall.currentCallId)
    assertTrue(room.signals.isEmpty())
  }

  @Test
  fun aPrewarmIsHandedOverOnceAndOnlyForItsRoom() {
    val a = backend.calls.createRoom(agent = true)
    val b = backend.calls.createRoom(agent = true)
    SozvAgentVoice.setEnabled(false)
    // Prewarm is refused while voice is off and accepted again, for the same room, once it is on.
    assertFalse(SozvAgentVoice.prewarm(app, args(a)))
    SozvAgentVoice.setEnabled(true)
    assertTrue(SozvAgentVoice.prewarm(app, args(a)))
    assertTrue(SozvAgentVoice.prewarm(app, args(a)))
    // Another room's call drops the warm-up.
    assertNull(SozvAgentVoicePrewarm.take(args(b)))
    assertNull(SozvAgentVoicePrewarm.take(args(a)))
    SozvAgentVoice.prewarm(app, args(a))
    // The session's own form of the args (role, name, locale rewritten) is the same room.
    val warm = SozvAgentVoicePrewarm.take(args(a).copy(contactName = "Ava", locale = "ru"))
    assertNotNull(warm)
    assertNull(SozvAgentVoicePrewarm.take(args(a)))
    // The handed-over signaling and media now belong to the test, which releases both itself.
    warm!!.signaling.leave("test-over")
    warm.media.dispose("test-over")
  }
}
