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

@RunWith(RobolectricTestRunner::class)
class NativeDirectChatScreenStoreTest {
  private val seen = ArrayList<NativeDirectChatScreenSnapshot?>()
  private val listener: (NativeDirectChatScreenSnapshot?) -> Unit = { seen.add(it) }

  @After
  fun clear() {
    NativeDirectChatScreenStore.removeListener(listener)
    NativeDirectChatScreenStore.hide("")
  }

  private fun args(chatId: String) =
    SozvChatArgs(chatId = chatId, apiBaseUrl = "http://127.0.0.1", socketUrl = "http://127.0.0.1", currentUserId = 1, contactUserId = 2)

  @Test
  fun showUpdateAndHideReachTheOpenScreen() {
    NativeDirectChatScreenStore.addListener(listener)
    val shown = NativeDirectChatScreenStore.show(args("direct_1_2"))
    assertSame(shown, NativeDirectChatScreenStore.current())
    assertTrue(shown.callsEnabled)

    NativeDirectChatScreenStore.updateCallsEnabled("", false)
    assertFalse(NativeDirectChatScreenStore.current()!!.callsEnabled)
    NativeDirectChatScreenStore.updateCallsEnabled("direct_1_2", true)
    assertTrue(NativeDirectChatScreenStore.current()!!.callsEnabled)

    NativeDirectChatScreenStore.hide("direct_1_2")
    assertNull(NativeDirectChatScreenStore.current())
    assertEquals(listOf(true, false, true), seen.dropLast(1).map { it!!.callsEnabled })
    assertNull(seen.last())
  }

  @Test
  fun anotherChatsIdLeavesTheShownChatAlone() {
    NativeDirectChatScreenStore.show(args("direct_1_2"))
    NativeDirectChatScreenStore.addListener(listener)
    NativeDirectChatScreenStore.updateCallsEnabled("direct_1_3", false)
    NativeDirectChatScreenStore.hide("direct_1_3")
    assertTrue(NativeDirectChatScreenStore.current()!!.callsEnabled)
    assertTrue(seen.isEmpty())
    // A second chat replaces the first: the screen is a single instance.
    NativeDirectChatScreenStore.show(args("direct_1_3"))
    NativeDirectChatScreenStore.hide("")
    assertNull(NativeDirectChatScreenStore.current())
    assertEquals(listOf("direct_1_3", null), seen.map { it?.chatId })
  }
}
