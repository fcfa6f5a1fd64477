/*
 * Exercises the per-call transcript store, which is a process-wide object keyed by call id. A
 * frame's role is compared with the local role given to accept to set fromSelf. A later frame with
 * the same message id replaces the earlier partial line, and frames without transcript metadata
 * are dropped. Each accepted change and each clear is pushed to the listeners registered for that
 * call.
 */
package one.sozv.chatkit.call

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SozvCallTranscriptStoreTest {
  /**
   * Builds a message frame with transcript metadata and the given partial flag.
   */
  private fun frame(id: String, role: String, text: String, partial: Boolean) = JSONObject().put(
    "message",
    JSONObject().put("id", id).put("role", role).put("content", text)
      .put("metadata", JSONObject().put("kind", "transcript").put("partial", partial)),
  )

  @Test
  fun partialAndFinalLinesMergePerCall() {
    val heard = mutableListOf<List<SozvCallTranscriptLine>>()
    val listener: (List<SozvCallTranscriptLine>) -> Unit = { heard += it }
    SozvCallTranscriptStore.addListener("c1", listener)
    // The same id m1 arrives partial and then final, so only one line remains and it ends as
    // "Hello" with partial false.
    SozvCallTranscriptStore.accept("c1", "caller", frame("m1", "caller", "Hel", true))
    SozvCallTranscriptStore.accept("c1", "caller", frame("m1", "caller", "Hello", false))
    SozvCallTranscriptStore.accept("c1", "caller", frame("m2", "callee", "Hi there", false))
    // This frame has no transcript metadata, so the store ignores it and listeners hear nothing.
    SozvCallTranscriptStore.accept("c1", "caller", JSONObject().put("message", JSONObject().put("content", "plain chat")))
    // Call c2 has local role callee and gets a caller line, so that line has fromSelf false and c1
    // is untouched.
    SozvCallTranscriptStore.accept("c2", "callee", frame("m9", "caller", "Other call", false))

    val lines = SozvCallTranscriptStore.lines("c1")
    assertEquals(listOf("Hello", "Hi there"), lines.map { it.text })
    assertEquals(listOf(true, false), lines.map { it.fromSelf })
    assertEquals(listOf(false, false), lines.map { it.partial })
    // There are three notifications, for the partial, the final and m2, and the plain chat frame
    // adds none.
    assertEquals(3, heard.size)
    assertEquals(listOf("Hel"), heard[0].map { it.text })
    assertEquals(false, SozvCallTranscriptStore.lines("c2").single().fromSelf)

    SozvCallTranscriptStore.clear("c1")
    assertTrue(SozvCallTranscriptStore.lines("c1").isEmpty())
    assertTrue(heard.last().isEmpty())
    SozvCallTranscriptStore.removeListener("c1", listener)
    SozvCallTranscriptStore.accept("c1", "caller", frame("m3", "caller", "Again", false))
    // Four is the three accepts plus the clear, so the accept after removeListener reached no one.
    assertEquals(4, heard.size)
    // Both calls are cleared so the shared store starts empty for other tests.
    SozvCallTranscriptStore.clear("c1")
    SozvCallTranscriptStore.clear("c2")
  }
}
