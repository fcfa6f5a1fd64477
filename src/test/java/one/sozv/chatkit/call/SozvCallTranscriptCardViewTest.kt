/*
 * Checks that the transcript card attached above a call dock renders store updates for one call.
 * It keeps only the latest turns, dims a partial one, sits just above the dock and hides when that
 * call's transcript is cleared. The store feeds the card through a listener keyed by call id. The
 * main looper is idled before each check so that work posted to it has run.
 */
package one.sozv.chatkit.call

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SozvCallTranscriptCardViewTest {
  /**
   * Builds a transcript frame with message id m<id>, content "turn <id>", metadata kind transcript
   * and the given partial flag, which is the shape the store's accept reads.
   */
  private fun turn(id: Int, role: String, partial: Boolean = false) = JSONObject()
    .put("message", JSONObject().put("id", "m$id").put("role", role).put("content", "turn $id")
      .put("metadata", JSONObject().put("kind", "transcript").put("partial", partial)))

  @Test
  fun cardShowsTheLatestTurnsJustAboveItsDock() {
    val context = RuntimeEnvironment.getApplication()
    val stage = FrameLayout(context)
    val dock = View(context)
    stage.addView(dock, FrameLayout.LayoutParams(400, 100))
    val card = SozvAgentCallScreen.attachTranscriptCard(dock)!!
    // The listener renders every update for agent-1 into the card. Five turns then arrive, agent
    // on odd and caller on even ids, and only the fifth is partial, so the card should hold turns
    // 2 through 5.
    SozvCallTranscriptStore.addListener("agent-1") { card.render(it) }
    (1..5).forEach { SozvCallTranscriptStore.accept("agent-1", "caller", turn(it, if (it % 2 == 0) "caller" else "agent", it == 5)) }
    shadowOf(Looper.getMainLooper()).idle()

    assertEquals(View.VISIBLE, card.visibility)
    assertEquals(listOf("turn 2", "turn 3", "turn 4", "turn 5"), (0 until card.childCount).map { (card.getChildAt(it) as TextView).text.toString() })
    // The partial fifth turn is the fourth child and is drawn at 0.6 alpha.
    assertEquals(0.6f, card.getChildAt(3).alpha)

    stage.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
    stage.layout(0, 0, 400, 800)
    dock.layout(0, 600, 400, 700)
    card.syncToDock()
    // The dock's top at 600 in an 800-high stage leaves 200 px below it, so the bottom margin is
    // 200 plus 12 dp of gap.
    assertEquals(200 + card.context.dpf(12f), (card.layoutParams as FrameLayout.LayoutParams).bottomMargin)

    // Clearing delivers an empty list to the listener, and the card then goes GONE.
    SozvCallTranscriptStore.clear("agent-1")
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(View.GONE, card.visibility)
  }
}
