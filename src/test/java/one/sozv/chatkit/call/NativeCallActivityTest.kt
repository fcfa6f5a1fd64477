/*
 * Drives NativeCallActivity under Robolectric through the same launch path the SDK uses. A
 * snapshot is put in NativeCallScreenStore, launchCallScreen fires an intent, and the test builds
 * the activity from that started intent. Before each test, a recording SozvCallHost replaces
 * SozvCallKit.host, so every control that reaches the host shows up in actions as action:callId.
 * The host and the store are reset afterwards. Later store changes through applyAction,
 * updateCallExtras, show and hide must update or close the live screen without relaunching it.
 */
package one.sozv.chatkit.call

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import one.sozv.chatkit.SozvChatAgent
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeCallActivityTest {
  private val app = RuntimeEnvironment.getApplication()
  private val actions = mutableListOf<String>()
  /**
   * Saved so that clearStore can put the original host back, since SozvCallKit.host is shared
   * state that outlives a test.
   */
  private val defaultHost = SozvCallKit.host

  @Before
  fun recordControls() {
    SozvCallKit.host = object : SozvCallHost {
      override val canOpenChat = true
      override fun onControlAction(context: Context, action: String, callId: String) {
        actions += "$action:$callId"
      }
    }
  }

  @After
  fun clearStore() {
    SozvCallKit.host = defaultHost
    // Hides every call id the tests use, so no snapshot leaks into the next test.
    listOf("c1", "c2", "c3", "c4").forEach(NativeCallScreenStore::hide)
  }

  /**
   * Only the id and the incoming and connected flags vary. By default an incoming call is not yet
   * connected and an outgoing one is.
   */
  private fun call(id: String, incoming: Boolean = false, connected: Boolean = !incoming) = NativeCallScreenSnapshot(
    id, "Anna Lee", null, incoming, connected, false, 0.0, false, false, false, false,
    false, false, false, true, 0, false, false, null, emptyList(), null, null,
  )

  /** Opens the screen the way the SDK does: [SozvCallKit.launchCallScreen]. */
  private fun launch(id: String): Activity {
    SozvCallKit.launchCallScreen(app, id)
    return Robolectric.buildActivity(NativeCallActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
  }

  /**
   * Collects the views under the window whose text or content description contains label.
   * findViewsWithText matches substrings regardless of case, so callers narrow the result further.
   */
  private fun Activity.views(label: String) = ArrayList<View>().also {
    window.decorView.findViewsWithText(it, label, View.FIND_VIEWS_WITH_TEXT or View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
  }

  /**
   * single fails unless exactly one view has this exact content description, so each tap names one
   * control.
   */
  private fun Activity.tap(label: String) = views(label).single { it.contentDescription == label }.performClick()

  private fun Activity.shows(text: String) = views(text).any { (it as? TextView)?.text?.toString() == text }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  @Test
  fun incomingCallRingsOffersRemindAndAcceptThenConnects() {
    NativeCallScreenStore.show(call("c1", incoming = true))
    val screen = launch("c1")
    assertTrue(screen.shows("Anna Lee"))
    assertTrue(screen.shows("Incoming call..."))
    assertTrue(SozvCallKit.isShowingCall("c1"))

    // Remind me schedules an alarm and reports reject to the host, which is why reject:c1 comes
    // before accept:c1.
    screen.tap("Remind me")
    assertNotNull(shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm)
    screen.tap("Accept")
    assertEquals(listOf("reject:c1", "accept:c1"), actions)

    // The recording host does not act on accept, so the test applies it to the store. The call
    // stops ringing but is not connected; once isConnected is set, a 00:00 timer replaces
    // Connecting and the Accept control is gone.
    NativeCallScreenStore.applyAction("c1", "accept")
    assertTrue(screen.shows("Connecting..."))
    NativeCallScreenStore.updateCallExtras("c1") { it.copy(isConnected = true) }
    assertTrue(screen.shows("00:00"))
    assertTrue(screen.views("Accept").isEmpty())
  }

  @Test
  fun connectedControlsReachTheHostAndTheScreenClosesWhenMinimized() {
    NativeCallScreenStore.show(call("c2"))
    val screen = launch("c2")
    // Five taps give four actions, because Chat sends nothing through onControlAction.
    listOf("Mute microphone", "Audio output", "Turn on video", "Chat", "End call").forEach { screen.tap(it) }
    assertEquals(listOf("toggle-mute:c2", "toggle-speaker:c2", "toggle-video:c2", "end:c2"), actions)

    // After the store flips these flags, the controls relabel to their opposite states.
    NativeCallScreenStore.updateCallExtras("c2") { it.copy(isMuted = true, isLocalVideoEnabled = true) }
    assertTrue(screen.views("Unmute microphone").isNotEmpty())
    assertTrue(screen.views("Turn off video").isNotEmpty())

    // Minimizing hides the call in the store, which closes the screen.
    NativeCallScreenStore.hide("c2")
    assertTrue(screen.isFinishing)
    assertFalse(SozvCallKit.isShowingCall("c2"))
  }

  @Test
  fun secondIncomingSheetAnswersThenTheHeldCallSwapsAndMergesOnlyWithARoom() {
    // Call c3 carries c4 as a second incoming call, so the screen shows the sheet offering to
    // answer it and put the first call on hold.
    NativeCallScreenStore.show(call("c3").copy(secondIncoming = NativeSecondIncomingState("c4", "Bob", null, false)))
    val screen = launch("c3")
    assertTrue(screen.shows("Anna will wait on hold"))
    screen.views("Answer & hold").single().performClick()
    assertEquals(listOf("second-incoming:answer:c4"), actions)

    // The runtime shows the answered call with the first one on hold; the screen follows it.
    NativeCallScreenStore.show(call("c4").copy(callerName = "Bob", heldCall = NativeHeldCallState("c3", "Anna Lee", null, false)))
    assertTrue(SozvCallKit.isShowingCall("c4"))
    assertTrue(screen.shows("Bob"))
    // With a direct held call, Switch reports hold-swap and Merge reports nothing. Only after
    // heldCall.isRoom becomes true does Merge send hold-merge.
    screen.tap("Switch: Anna Lee")
    screen.tap("Merge")
    assertEquals(listOf("second-incoming:answer:c4", "hold-swap:c4"), actions)
    // A room and a direct call can be merged.
    NativeCallScreenStore.updateCallExtras("c4") { it.copy(heldCall = it.heldCall!!.copy(isRoom = true)) }
    screen.tap("Merge")
    assertEquals("hold-merge:c4", actions.last())
  }

  @Test
  fun agentCallShowsItsTranscriptCard() {
    val agent = SozvChatAgent.builder("sales").name("Sales").build()
    // Putting an agent in the presentation makes the screen show transcript entries for this call.
    NativeCallScreenStore.show(call("c1").copy(presentation = SozvCallPresentation(agent = agent)))
    val screen = launch("c1")
    // The entry has role agent and metadata kind transcript. The looper must idle before the
    // screen shows it, and clear removes the call's entries from the shared store so later tests
    // do not see them.
    SozvCallTranscriptStore.accept("c1", "caller", JSONObject().put("role", "agent").put("content", "How can I help?")
      .put("metadata", JSONObject().put("kind", "transcript")))
    idle()
    assertTrue(screen.shows("How can I help?"))
    SozvCallTranscriptStore.clear("c1")
  }
}
