/*
 * Parses a server group state and checks the plan helpers that read it: who is held, who is
 * silenced, how many are active, whether adding and transferring are allowed, and the badge text.
 */
package one.sozv.chatkit.call

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SozvGroupStateTest {
  @Test
  fun serverGroupStateDrivesThePlan() {
    val state = SozvGroupState.from(JSONObject("""{"active":true,"limit":3,"participants":[
      {"peer":"caller","kind":"desk","display_name":"Desk"},
      {"peer":"callee","hold":true},
      {"peer":"g1","status":"invited"},
      {"peer":"g2","status":"left"},
      {"status":"joined"}]}"""))!!
    // Five entries come in, but the one without a peer is dropped, which leaves four.
    assertEquals(4, state.participants.size)
    assertTrue(SozvGroupPlan.isHeld(state, "callee"))
    assertTrue(SozvGroupPlan.silenced(state, "caller", "callee"))
    // Of the four participants, g2 has left, which leaves three active against the limit of three.
    assertEquals(3, SozvGroupPlan.activeCount(state))
    // Three active of a room of three: nothing more can be added; without a limit four can.
    assertFalse(SozvGroupPlan.canAdd(state, "caller", null))
    assertTrue(SozvGroupPlan.canAdd(state.copy(limit = null), "caller", null))
    assertTrue(SozvGroupPlan.canTransfer(state, "caller", null))
    // The badge for the caller counts two participants, one fewer than the three active.
    assertEquals("2 participants", SozvGroupPlan.badge(state, "caller", null, "en")?.summary)
  }
}
