/*
 * Exercises SozvNotice, which draws notices over the current activity. The cases are a short pill
 * that hides by itself, a durable banner that moves to the next resumed activity, a banner with an
 * action button, replacement by a newer notice, and dismissal by a tap. Views are found by walking
 * the decor view for a TextView with the exact text, and time is advanced on the main looper to
 * pass the auto-hide delay. The tear-down dismisses any notice left over, so it does not reach the
 * next test.
 */
package one.sozv.chatkit

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorradex.MainActivity
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SozvNoticeTest {
  @After fun tearDown() = SozvNotice.dismiss()

  private fun start(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  private fun Activity.text(value: String): TextView? = window.decorView.find(value)

  private fun View.find(value: String): TextView? = when (this) {
    is TextView -> takeIf { text.toString() == value }
    is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(value) }
    else -> null
  }

  private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  @Test
  fun showDrawsAPillOverTheActivityThatHidesAfterItsDuration() {
    val activity = start()
    SozvNotice.show(activity, "Copied")
    assertNotNull(activity.text("Copied"))
    // The pill is still shown at 2.4 s and gone by 2.6 s, so its hide delay falls between the two.
    idle(2400)
    assertNotNull(activity.text("Copied"))
    idle(200)
    assertNull(activity.text("Copied"))
  }

  @Test
  fun durableBannerStaysAndFollowsToTheNextResumedActivity() {
    val first = start()
    // Each test has a new Application, while SozvForeground registers once per process.
    SozvForeground::class.java.getDeclaredField("attached").apply { isAccessible = true }.setBoolean(null, false)
    SozvForeground.attach(first.application)
    SozvNotice.present(first, SozvNotice.Spec(SozvNotice.Kind.BANNER, "Reconnecting…", durable = true, persistKey = "k"))
    // Ten seconds is far past the pill's delay, yet the durable banner stays.
    idle(10_000)
    assertTrue(SozvNotice.isShowing("k"))

    val second = start()
    // Starting a second activity moves the banner: it leaves the first activity and appears in the
    // second.
    assertNull(first.text("Reconnecting…"))
    assertNotNull(second.text("Reconnecting…"))
    SozvNotice.dismiss()
    assertNull(second.text("Reconnecting…"))
    assertFalse(SozvNotice.isShowing("k"))
  }

  @Test
  fun actionButtonRunsItsCallbackAndClosesTheBanner() {
    val activity = start()
    var taps = 0
    SozvNotice.present(
      activity,
      SozvNotice.Spec(
        SozvNotice.Kind.BANNER, "Call ended", body = "Ann · 03:42",
        actions = listOf(SozvNotice.Action("Call back", R.drawable.ic_native_phone_fill) { taps++ }),
      ),
    )
    assertNotNull(activity.text("Ann · 03:42"))
    // The action button is found by its label.
    activity.text("Call back")!!.performClick()
    assertEquals(1, taps)
    // Running the action also closes the banner, so its title is gone.
    assertNull(activity.text("Call ended"))
  }

  @Test
  fun aNewNoticeReplacesTheOneShowing() {
    val activity = start()
    SozvNotice.present(activity, SozvNotice.Spec(SozvNotice.Kind.BANNER, "Reconnecting…", durable = true, persistKey = "k"))
    SozvNotice.show(activity, "Merge failed", SozvNotice.Kind.ERROR)
    // The error notice replaces the durable banner, so the persist key no longer reports it as
    // showing.
    assertFalse(SozvNotice.isShowing("k"))
    assertNull(activity.text("Reconnecting…"))
    assertNotNull(activity.text("Merge failed"))
  }

  @Test
  fun singleTapDismisses() {
    val activity = start()
    SozvNotice.present(activity, SozvNotice.Spec(SozvNotice.Kind.BANNER, "Line busy", singleTap = true, durable = true))
    (activity.text("Line busy")!!.parent.parent.parent as View).performClick()
    assertNull(activity.text("Line busy"))
  }
}
