/*
 * Tests the React Native view manager SozvAgentQuickBarManager. A host view is created by the
 * manager inside a ThemedReactContext from the app's running React instance, and props are fed
 * through updateProperties as the bridge would feed them. What it renders is read by flattening
 * the view tree. Dispatched events are captured by setting the event dispatcher's listener, and
 * data() turns them into maps by name: "topAction" for taps and dictation, "topContentSize" for
 * the bar's height. After each props call the main looper is idled, so posted rendering has run
 * before any check.
 */
package one.sozv.rn

import android.Manifest
import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.Event
import com.lorradex.MainActivity
import com.lorradex.MainApplication
import java.time.Duration
import one.sozv.chatkit.SnippetPalette
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class SozvAgentQuickBarManagerTest {
  /**
   * A full agent: calling enabled, an accent color and two suggestions, only the first with an id,
   * so the second's events carry no suggestionId.
   */
  private val ann = mapOf(
    "id" to "ann", "name" to "Ann", "accentColor" to "#1677FF", "callEnabled" to true,
    "suggestions" to listOf(mapOf("id" to "s1", "title" to "Pick a plan"), mapOf("title" to "Track order")),
  )
  /**
   * Only an id and a name: no call button and no suggestion chips.
   */
  private val bob = mapOf("id" to "bob", "name" to "Bob")
  /**
   * Has no id; the manager renders nothing for it and reports a height of 0.
   */
  private val bad = mapOf("name" to "no id")

  private val manager = SozvAgentQuickBarManager()
  private val events = mutableListOf<Event<*>>()
  /**
   * Set by mount(), so a test must mount before touching it.
   */
  private lateinit var activity: Activity

  /** Starts the app and mounts a quick bar view as the React host does. */
  private fun mount(): SozvAgentQuickBarHostView {
    activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val react = (activity.application as MainApplication).reactNativeHost.reactInstanceManager.currentReactContext
    react.eventDispatcher.listener = { events += it }
    // The view is created with tag 7 in a themed context that wraps the live React context and the
    // activity.
    return manager.createView(7, ThemedReactContext(react, activity))
  }

  private fun SozvAgentQuickBarHostView.props(vararg props: Pair<String, Any?>) = apply {
    manager.updateProperties(this, JavaOnlyMap.from(mapOf(*props)))
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
  /**
   * First TextView whose text matches exactly, or null.
   */
  private fun text(root: View, text: String) = views(root).filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }
  /**
   * First view whose content description matches, or null.
   */
  private fun labelled(root: View, label: String) = views(root).firstOrNull { it.contentDescription == label }
  /**
   * Assumes every captured event carries data.
   */
  private fun data(name: String) = events.filter { it.getEventName() == name }.map { it.getEventData()!!.toHashMap() }

  @Test
  fun propsRenderTheBar() {
    val host = mount().props("agent" to ann, "placeholder" to "Ask Ann", "showSuggestions" to true)
    for (shown in listOf("Ask Ann", "Pick a plan", "Track order")) assertTrue(shown, text(host, shown) != null)
    assertTrue(labelled(host, "Dictate a message") != null && labelled(host, "Call the agent") != null)

    // A blank placeholder falls back to the default one, in Russian for locale ru-RU; Bob has no
    // calling and no suggestions, so the call button and Ann's chips are gone.
    host.props("agent" to bob, "placeholder" to " ", "locale" to "ru-RU")
    assertTrue(text(host, "Написать…") != null && labelled(host, "Надиктовать сообщение") != null)
    assertNull(labelled(host, "Позвонить агенту"))
    assertNull(text(host, "Pick a plan"))
  }

  @Test
  fun tapsReachJsAsTopAction() {
    val host = mount().props("agent" to ann, "showSuggestions" to true)
    // Without a placeholder prop the default "Message…" is shown, and tapping it reports a compose
    // action.
    text(host, "Message…")!!.performClick()
    text(host, "Pick a plan")!!.performClick()
    text(host, "Track order")!!.performClick()
    labelled(host, "Call the agent")!!.performClick()
    // The id-less suggestion omits suggestionId from both the event and its initialAction.
    assertEquals(
      listOf(
        mapOf("agentId" to "ann", "kind" to "compose", "initialAction" to mapOf("type" to "compose")),
        mapOf(
          "agentId" to "ann", "kind" to "suggestion", "text" to "Pick a plan", "suggestionId" to "s1",
          "initialAction" to mapOf("type" to "send", "text" to "Pick a plan", "source" to "suggestion", "suggestionId" to "s1"),
        ),
        mapOf(
          "agentId" to "ann", "kind" to "suggestion", "text" to "Track order",
          "initialAction" to mapOf("type" to "send", "text" to "Track order", "source" to "suggestion"),
        ),
        mapOf("agentId" to "ann", "kind" to "call", "initialAction" to mapOf("type" to "call")),
      ),
      data("topAction"),
    )
  }

  @Test
  fun contentHeightIsReportedInDpAndABadAgentGivesZero() {
    val host = mount()
    // Setting it as content view lays the host out, so the bar has a measured height.
    activity.setContentView(host)
    host.props("agent" to ann, "showSuggestions" to true)
    val density = activity.resources.displayMetrics.density
    val bar = host.getChildAt(0)
    val withChips = data("topContentSize").last()["height"] as Double
    // Height is reported in dp: measuredHeight / density, for example 96 px at density 2 gives
    // 48.0.
    assertEquals(bar.measuredHeight / density.toDouble(), withChips, 0.01)

    host.props("agent" to bob)
    val withoutChips = data("topContentSize").last()["height"] as Double
    assertTrue(withoutChips > 0 && withoutChips < withChips)

    // The same bar view is emptied rather than replaced, and the reported height drops to 0.
    host.props("agent" to bad)
    assertEquals(0.0, data("topContentSize").last()["height"] as Double, 0.0)
    assertEquals(0, (bar as ViewGroup).childCount)
  }

  @Test
  fun onlyARealBooleanSetsTheThemeAndLargeIsTheOnlyLargeSize() {
    // The string "true" is not a boolean, so the light palette stays; " Large " still counts as
    // large and gives the "Ask anything…" placeholder.
    val host = mount().props("agent" to bob, "isDarkTheme" to "true", "size" to " Large ")
    assertEquals(SnippetPalette.of(false).secondary, text(host, "Ask anything…")!!.currentTextColor)
    // Only a real true switches to the dark palette, and "huge" falls back to the default size and
    // placeholder.
    host.props("agent" to bob, "isDarkTheme" to true, "size" to "huge")
    assertEquals(SnippetPalette.of(true).secondary, text(host, "Message…")!!.currentTextColor)
  }

  @Test
  fun theMicReportsDictatedTextAndABlankDictationAsCompose() {
    val host = mount()
    activity.setContentView(host)
    host.props("agent" to ann)
    // Granted after mounting but before the mic is tapped.
    shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
    // Two rounds: one recognized phrase, then an empty result list.
    for (heard in listOf(arrayListOf("track my order"), arrayListOf<String>())) {
      labelled(host, "Dictate a message")!!.performClick()
      // The idle lets the tap create the recognizer before it is fetched.
      shadowOf(Looper.getMainLooper()).idle()
      val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, heard) }
      Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
      shadowOf(Looper.getMainLooper()).idle()
      text(ShadowDialog.getLatestDialog().window!!.decorView, "Done")!!.performClick()
      // Advancing 1200 ms runs delayed work from the dialog's Done before the next round starts.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
    }
    // A blank dictation is reported as a plain compose action.
    assertEquals(
      listOf(
        mapOf(
          "agentId" to "ann", "kind" to "dictation", "text" to "track my order",
          "initialAction" to mapOf("type" to "send", "text" to "track my order", "source" to "dictation"),
        ),
        mapOf("agentId" to "ann", "kind" to "compose", "initialAction" to mapOf("type" to "compose")),
      ),
      data("topAction"),
    )
  }
}
