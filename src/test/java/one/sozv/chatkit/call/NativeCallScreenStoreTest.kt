/*
 * Tests NativeCallScreenStore, the shared state behind the call screen, and its listeners. show
 * puts a snapshot in front; applyAction, updateCallExtras and update patch it; hide removes it;
 * each change is pushed to every added listener. Showing a second call while a connected call is
 * current keeps the first as the held snapshot, and restore brings it back unless a ringing call
 * is shown. Moderation from NativeRoomModerationStore is merged in on refreshModeration without
 * being written into the stored snapshot. tearDown removes the listener and hides every id because
 * the store outlives each test.
 */
package one.sozv.chatkit.call

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeCallScreenStoreTest {
  private val seen = mutableListOf<NativeCallScreenSnapshot?>()
  /**
   * One instance is kept so that removeListener in tearDown removes the same lambda that
   * addListener added.
   */
  private val listener: (NativeCallScreenSnapshot?) -> Unit = { seen += it }

  private fun snapshot(id: String, incoming: Boolean = false) = NativeCallScreenSnapshot(
    id, "Ann $id", null, incoming, false, false, 0.0, false, false, false, false,
    false, false, false, true, 0, false, false, null, emptyList(), null, null,
  )

  @After
  fun tearDown() {
    NativeCallScreenStore.removeListener(listener)
    listOf("a", "b", "c").forEach(NativeCallScreenStore::hide)
  }

  @Test
  fun ringingCallAcceptedPatchedAndHidden() {
    NativeCallScreenStore.addListener(listener)
    NativeCallScreenStore.show(snapshot("a", incoming = true))
    // Accepting clears isIncoming but does not connect the call.
    NativeCallScreenStore.applyAction("a", "accept")
    assertFalse(NativeCallScreenStore.current()!!.isIncoming)
    assertFalse(NativeCallScreenStore.current()!!.isConnected)

    NativeCallScreenStore.updateCallExtras("a") {
      it.copy(unanswered = NativeCallUnansweredState("No answer", "Call back", null))
    }
    val live = NativeRoomParticipantSummaryState("p1", "Bob", null, null, null, "connected", null, null, null, userId = 5)
    val left = live.copy(connectionState = "left", peerId = "p2", userId = 6)
    // A patch leaves fields it does not name alone, so the unanswered state set above survives. Of
    // the two summaries, only p1, the connected one, is kept.
    NativeCallScreenStore.update(
      NativeCallScreenPatch("a", isConnected = true, elapsedSeconds = 3, participantSummaries = listOf(live, left)))
    val patched = NativeCallScreenStore.current()!!
    assertTrue(patched.isConnected)
    assertEquals(3, patched.elapsedSeconds)
    assertEquals("No answer", patched.unanswered?.text)
    assertEquals(listOf("p1"), patched.participantSummaries.map { it.peerId })

    NativeCallScreenStore.update(NativeCallScreenPatch("a", chat = NativeCallChatContextState(roomCode = "R")))
    assertEquals("R", NativeCallScreenStore.current()!!.chat?.roomCode)
    NativeCallScreenStore.update(NativeCallScreenPatch("a", clearChat = true))
    assertNull(NativeCallScreenStore.current()!!.chat)

    // Hiding an id that is not shown changes nothing and notifies no one.
    NativeCallScreenStore.hide("other")
    NativeCallScreenStore.hide("a")
    assertNull(NativeCallScreenStore.current())
    // Seven notifications: show, accept, the extras update, three patches, and the final hide,
    // which sends null. The hide of other adds none.
    assertEquals(7, seen.size)
    assertNull(seen.last())
  }

  @Test
  fun secondCallKeepsTheLiveOneHeldUntilRestored() {
    NativeCallScreenStore.show(snapshot("a").copy(isConnected = true))
    // a is connected, so showing b moves it to the held slot instead of dropping it.
    NativeCallScreenStore.show(snapshot("b"))
    assertEquals("a", NativeCallScreenStore.heldSnapshot()?.callId)
    // updateCallExtras also reaches the held snapshot, not only the current one.
    NativeCallScreenStore.updateCallExtras("a") { it.copy(held = true) }
    assertEquals("b", NativeCallScreenStore.current()?.callId)
    assertTrue(NativeCallScreenStore.heldSnapshot()!!.held)

    // restore returns true when it brings the snapshot to the front, and the held slot is then
    // empty.
    assertTrue(NativeCallScreenStore.restore(NativeCallScreenStore.heldSnapshot()!!))
    assertEquals("a", NativeCallScreenStore.current()?.callId)
    assertNull(NativeCallScreenStore.heldSnapshot())

    // A ringing call is not replaced by a restore, and a call that never connected is not held.
    NativeCallScreenStore.show(snapshot("c", incoming = true))
    assertFalse(NativeCallScreenStore.restore(snapshot("b")))
    assertEquals("c", NativeCallScreenStore.current()?.callId)
    NativeCallScreenStore.hide("a")
    assertNull(NativeCallScreenStore.heldSnapshot())
  }

  @Test
  fun moderationIsAppliedOnEachPublish() {
    val room = snapshot("a").copy(isPublicRoom = true, participantSummaries = listOf(
      NativeRoomParticipantSummaryState("p1", "Bob", null, null, null, "connected", null, null, null, userId = 5)))
    NativeCallScreenStore.show(room)
    NativeCallScreenStore.addListener(listener)
    // update is given 9 as the local user, so the muted entry for 9 shows as isMuted. The owner is
    // 5, so the local user cannot moderate; user 5 is also muted and has a raised hand.
    val muted = JSONObject("""{"muted":[{"userId":9},{"userId":5}],"hands":[{"userId":5}],"ownerUserId":5}""")
    NativeRoomModerationStore.update("a", muted, 9L, "self")
    // Refreshing an id that is not shown publishes nothing.
    NativeCallScreenStore.refreshModeration("b")
    assertTrue(seen.isEmpty())
    NativeCallScreenStore.refreshModeration("a")
    val shown = NativeCallScreenStore.current()!!
    assertTrue(shown.isMuted)
    assertEquals(true, shown.callMeta?.selfModerationMuted)
    assertEquals(false, shown.callMeta?.canModerate)
    assertTrue(shown.participantSummaries[0].moderationMuted && shown.participantSummaries[0].handRaised)

    // Lifting the mute shows through: the stored snapshot is kept without moderation.
    NativeRoomModerationStore.update("a", JSONObject().put("ownerUserId", 5), 9L, "self")
    NativeCallScreenStore.refreshModeration("a")
    assertFalse(NativeCallScreenStore.current()!!.isMuted)
    NativeRoomModerationStore.clear("a")
  }
}
