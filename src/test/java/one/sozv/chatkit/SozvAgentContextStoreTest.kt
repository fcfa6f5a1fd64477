/*
 * Sets an agent context through SozvChatKit and reads it back from the shared
 * SozvAgentContextStore. takeForSend returns the serialized context only for the agent it was set
 * for, returns null for any other agent, and returns null after clearAgentContext.
 */
package one.sozv.chatkit

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What SozvChatKit.setAgentContext / clearAgentContext keep and drop for the agent's room. */
@RunWith(RobolectricTestRunner::class)
class SozvAgentContextStoreTest {
  @Test
  fun aContextIsKeptForItsAgentAndDroppedWhenCleared() {
    val store = SozvAgentContextStore.shared
    SozvChatKit.setAgentContext(JSONObject().put("driver", JSONObject().put("on_shift", true)), "agent-1")
    assertEquals("{\"driver\":{\"on_shift\":true}}", store.takeForSend("agent-1").toString())
    assertNull(store.takeForSend("agent-2"))
    SozvChatKit.clearAgentContext()
    assertNull(store.takeForSend("agent-1"))
  }
}
