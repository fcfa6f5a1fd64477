/*
 * Checks how NativeDirectChatScreenStore tracks the one open direct-chat screen.
 * SozvChatKit.present starts NativeDirectChatActivity and stores a snapshot, setCallsEnabled
 * changes that snapshot, and dismiss clears it, while calls that name another chat id change
 * nothing. A listener appends each published snapshot, or null when the screen is hidden, so the
 * tests can check the order of notifications. The store is shared by all tests, so each test ends
 * by removing the listener and hiding the screen.
 */
package one.sozv.chatkit

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeDirectChatScreenStoreTest {
  /**
   * Each snapshot the listener receives, in order of arrival; a null entry marks a hide.
   */
  private val seen = ArrayList<NativeDirectChatScreenSnapshot?>()
  private val listener: (NativeDirectChatScreenSnapshot?) -> Unit = { seen.add(it) }

  @After
  fun clear() {
    // Runs after each test, because the store outlives a test and would otherwise carry a shown
    // chat or this listener into the next one.
    NativeDirectChatScreenStore.removeListener(listener)
    NativeDirectChatScreenStore.hide("")
  }

  private fun args(chatId: String) =
    SozvChatArgs(chatId = chatId, apiBaseUrl = "http://127.0.0.1", socketUrl = "http://127.0.0.1", currentUserId = 1, contactUserId = 2)

  @Test
  fun presentSetCallsEnabledAndDismissReachTheOpenScreen() {
    // The listener is added before present, so the snapshot that present shows becomes the first
    // entry.
    NativeDirectChatScreenStore.addListener(listener)
    val app = RuntimeEnvironment.getApplication()
    SozvChatKit.present(app, args("direct_1_2"))
    val started = shadowOf(app).nextStartedActivity
    assertEquals(NativeDirectChatActivity::class.java.name, started.component!!.className)
    assertEquals("direct_1_2", started.getStringExtra("chatId"))
    val shown = NativeDirectChatScreenStore.current()!!
    // Present notifies exactly once, and it passes the same instance that current() returns.
    assertSame(shown, seen.single())
    assertTrue(shown.callsEnabled)

    // With no chat id the change applies to the chat on screen; passing that chat's own id below
    // works as well.
    SozvChatKit.setCallsEnabled(false)
    assertFalse(NativeDirectChatScreenStore.current()!!.callsEnabled)
    SozvChatKit.setCallsEnabled(true, "direct_1_2")
    assertTrue(NativeDirectChatScreenStore.current()!!.callsEnabled)

    SozvChatKit.dismiss("direct_1_2")
    assertNull(NativeDirectChatScreenStore.current())
    // Three snapshots come before the final null: true from present, then false, then true again.
    assertEquals(listOf(true, false, true), seen.dropLast(1).map { it!!.callsEnabled })
    assertNull(seen.last())
  }

  @Test
  fun anotherChatsIdLeavesTheShownChatAlone() {
    NativeDirectChatScreenStore.show(args("direct_1_2"))
    // The listener starts after show, so any entry it sees comes from the calls under test.
    NativeDirectChatScreenStore.addListener(listener)
    NativeDirectChatScreenStore.updateCallsEnabled("direct_1_3", false)
    NativeDirectChatScreenStore.hide("direct_1_3")
    assertTrue(NativeDirectChatScreenStore.current()!!.callsEnabled)
    // An id that does not match the shown chat triggers no notification at all.
    assertTrue(seen.isEmpty())
    // A second chat replaces the first: the screen is a single instance.
    NativeDirectChatScreenStore.show(args("direct_1_3"))
    NativeDirectChatScreenStore.hide("")
    assertNull(NativeDirectChatScreenStore.current())
    // The second chat is published directly, with no null for hiding the first chat in between.
    assertEquals(listOf("direct_1_3", null), seen.map { it?.chatId })
  }
}
