/*
 * Checks that SozvHostCallStrip docks a minimized-call strip into a host activity and reports the
 * inset it takes. A fake SozvOngoingCallSource holds the current call, keeps its listeners and
 * records each action as name:callId, and publish pushes a new call to every listener before
 * draining the main looper. The test taps the strip's controls, checks that the dock hides while a
 * screen has its own strip or a started SozvMinimizedCall, and finally clears the call.
 */
package one.sozv.chatkit

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.lorradex.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SozvHostCallStripTest {
  private val calls = mutableListOf<String>()
  private val listeners = mutableListOf<(SozvOngoingCall?) -> Unit>()
  private var call: SozvOngoingCall? = null

  private val source = object : SozvOngoingCallSource {
    override fun current() = call
    override fun addListener(listener: (SozvOngoingCall?) -> Unit) { listeners += listener }
    override fun removeListener(listener: (SozvOngoingCall?) -> Unit) { listeners -= listener }
    override fun toggleMute(context: Context, callId: String) { calls += "mute:$callId" }
    override fun open(context: Context, callId: String) { calls += "open:$callId" }
    override fun end(context: Context, callId: String) { calls += "end:$callId" }
    override val canSwapHeld get() = true
    override fun swapHeld(context: Context, callId: String) { calls += "swap:$callId" }
  }

  private fun publish(next: SozvOngoingCall?) {
    call = next
    // Iterates over a copy so a listener that adds or removes listeners during the callback does
    // not disturb the loop.
    listeners.toList().forEach { it(next) }
    // Drains the main looper so any view work the listeners posted is done before the test
    // asserts.
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * findViewsWithText also matches substrings, so the filter keeps only exact text or
   * content-description matches.
   */
  private fun Activity.view(label: String) = ArrayList<View>().also {
    window.decorView.findViewsWithText(it, label, View.FIND_VIEWS_WITH_TEXT or View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
  }.first { it.contentDescription == label || (it as? TextView)?.text?.toString() == label }

  @Test
  fun minimizedCallDocksAsAStripInTheHostActivityAndReportsItsInset() {
    SozvChatKit.ongoingCallSource = source
    val host = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val insets = mutableListOf<Int>()
    SozvHostCallStrip.addInsetListener { insets += it }
    SozvHostCallStrip.install(host.application, host)

    // The call time of 65 seconds is shown as 01:05, and the held call's name is what the Switch
    // button shows.
    publish(SozvOngoingCall("c1", "Anna Lee", false, true, 65, false, heldCall = SozvHeldCall("c0", "Bob")))
    assertTrue(SozvHostCallStrip.insetPx > 0)
    assertEquals(SozvHostCallStrip.insetPx, insets.last())
    // The lookup throws if the time label is missing, so the lookup itself is the assertion.
    host.view("01:05")
    host.view("Mute microphone").performClick()
    host.view("Switch: Bob").performClick()
    host.view("Return to call").performClick()
    // Each control acts on the active call c1, not on the held call c0.
    assertEquals(listOf("mute:c1", "swap:c1", "open:c1"), calls)

    // An SDK screen with a strip of its own in this activity hides the dock there.
    val inset = SozvHostCallStrip.insetPx
    SozvHostCallStrip.onScreenStrip(host)
    assertEquals(0, SozvHostCallStrip.insetPx)
    SozvHostCallStrip.onScreenStripStopped(host)
    assertEquals(inset, SozvHostCallStrip.insetPx)
    // So does a minimized call the screen makes, each time it is started, and only then.
    val own = SozvMinimizedCall(host, FrameLayout(host), source)
    assertEquals(inset, SozvHostCallStrip.insetPx)
    repeat(2) {
      own.start()
      assertEquals(0, SozvHostCallStrip.insetPx)
      own.stop()
      assertEquals(inset, SozvHostCallStrip.insetPx)
    }

    publish(null)
    // With no call the dock goes away, and the inset listeners are told zero.
    assertEquals(0, SozvHostCallStrip.insetPx)
    assertEquals(0, insets.last())
  }
}
