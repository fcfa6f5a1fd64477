/*
 * Hosts SozvConversationListView on a plain activity with a shared SozvConversationListState and a
 * scripted data source, then checks what the list shows and what it reports. The source counts
 * snapshot loads, records each closed-page offset, and can be set to throw from either call. Rows
 * appear after the main looper is idled. Closed chats load in pages of two once the accordion
 * opens. Filters, search, focus and the accordion state live in the state object, so a new view on
 * the same state restores them without loading.
 */
package one.sozv.chatkit.list

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import java.io.IOException
import one.sozv.chatkit.NativeDirectChatScreenSnapshot
import one.sozv.chatkit.SozvChatArgs
import one.sozv.chatkit.SozvChatKit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A host creates the list as the README shows: a state, a data source and args. */
@RunWith(RobolectricTestRunner::class)
class SozvConversationListViewTest {
  /**
   * Serves a fixed active list and pages the closed list by offset and limit, and setting failure
   * or closedFailure makes the next call throw.
   */
  private class ChatsSource(
    val active: List<SozvConversationItem>,
    val closed: List<SozvConversationItem>,
  ) : SozvSuspendConversationListDataSource() {
    var failure: Exception? = null
    var closedFailure: Exception? = null
    var loads = 0
    val offsets = mutableListOf<Int>()

    override suspend fun loadSnapshot(): SozvConversationListSnapshot {
      loads++
      failure?.let { throw it }
      // The snapshot carries the default support row, the active items and only the count of
      // closed chats.
      return SozvConversationListSnapshot(SozvSupportRow.builder().build(), active, closed.size)
    }

    override suspend fun loadClosedPage(offset: Int, limit: Int): SozvConversationListPage {
      offsets += offset
      closedFailure?.let { throw it }
      // hasMore stays true while items remain past this page, so with five closed and a size of
      // two, offsets 0, 2 and 4 give true, true and false.
      return SozvConversationListPage(closed.drop(offset).take(limit), hasMore = offset + limit < closed.size)
    }
  }

  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val state = SozvConversationListState()
  private val actions = mutableListOf<Pair<String, String?>>()
  private val active = listOf(
    SozvConversationItem("a1", "Anna", "See you", unreadCount = 2),
    SozvConversationItem("a2", "Team", "Deploy done", group = true, ownMessage = true),
    SozvConversationItem("a3", "Boris", "Call me", callInProgress = true),
  )
  private val closed = (1..5).map { SozvConversationItem("c$it", "Closed $it") }

  /**
   * Defaults to English with closed pages of two, and onAction records each action with its item
   * id.
   */
  private fun host(
    source: ChatsSource = ChatsSource(active, closed),
    args: SozvConversationListArgs = SozvConversationListArgs(locale = "en", closedPageSize = 2),
  ): SozvConversationListView {
    val list = SozvConversationListView(activity, state, source, args)
    list.onAction = { action, itemId -> actions += action to itemId }
    activity.setContentView(list)
    idle()
    return list
  }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /**
   * Flattens the view tree depth first, with each parent before its children.
   */
  private fun views(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

  /**
   * Only shown TextViews count, so hidden rows and a collapsed accordion add nothing.
   */
  private fun texts(view: View) = views(view).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

  private fun tap(view: View, text: String) {
    views(view).first { it is TextView && it.isShown && it.text.toString() == text }.performClick()
    idle()
  }

  private fun search(view: View, query: String) {
    views(view).filterIsInstance<EditText>().single().setText(query)
    idle()
  }

  @Test
  fun showsActiveItemsAndPagesThroughTheClosedAccordion() {
    val source = ChatsSource(active, closed)
    val list = host(source)
    val shown = texts(list)
    // Team's last message is its own, so it has the "You:" prefix, and the collapsed header shows
    // the closed count.
    assertTrue(shown.containsAll(listOf("Chats", "Active", "Anna", "Team", "Boris", "You: Deploy done", "▸ Ended · 5")))
    assertFalse("Closed 1" in shown)

    // Opening the accordion loads the first page, and each Show more loads the next two until
    // hasMore is false.
    tap(list, "▸ Ended · 5")
    assertTrue(texts(list).containsAll(listOf("Closed 1", "Closed 2", "Show more")))
    tap(list, "Show more")
    tap(list, "Show more")
    assertTrue(texts(list).containsAll(closed.map { it.title }))
    assertFalse("Show more" in texts(list))
    assertEquals(listOf(0, 2, 4), source.offsets)
    val prefs = activity.getSharedPreferences(SozvConversationListSharedPrefs.PREFS, Context.MODE_PRIVATE)
    // The expanded accordion is saved to shared preferences.
    assertTrue(prefs.getBoolean(SozvConversationListSharedPrefs.KEY_CLOSED_EXPANDED, false))
  }

  @Test
  fun filterChipsAndSearchNarrowTheRows() {
    val list = host()
    tap(list, "Unread")
    // Unread keeps only Anna, who has unread messages, and Groups keeps only Team.
    assertEquals(listOf("Anna"), texts(list).filter { it in setOf("Anna", "Team", "Boris") })
    tap(list, "Groups")
    assertEquals(listOf("Team"), texts(list).filter { it in setOf("Anna", "Team", "Boris") })
    tap(list, "All")
    search(list, "bor")
    // The search "bor" matches Boris regardless of case.
    assertEquals(listOf("Boris"), texts(list).filter { it in setOf("Anna", "Team", "Boris") })
    search(list, "zzz")
    // A query with no match shows the empty-search message with the query quoted.
    assertTrue(texts(list).containsAll(listOf("No results for “zzz”", "Check the spelling or try a new search.")))
  }

  @Test
  fun onPullSearchDockShowsOnAPullAndHidesWithItsCloseButton() {
    val list = host(args = SozvConversationListArgs(locale = "en", searchReveal = SozvConversationSearchReveal.ON_PULL))
    val dock = views(list).filterIsInstance<EditText>().single()
    assertFalse(dock.isShown)
    // A downward drag of 300 px from y 100 reveals the search dock.
    list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 100f, 0))
    list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10f, 400f, 0))
    assertTrue(dock.isShown)
    search(list, "ann")
    views(list).first { it.contentDescription == "Close search" }.performClick()
    assertFalse(dock.isShown)
    // Closing the search clears the query, so all rows return.
    assertTrue(texts(list).containsAll(listOf("Anna", "Boris")))
  }

  @Test
  fun focusOpensTheAccordionAndWaitsForAnItemNotYetLoaded() {
    val list = host()
    tap(list, "▸ Ended · 5")
    tap(list, "▾ Ended · 5")
    // Focusing a loaded closed item reopens the accordion and selects its row.
    state.focus("c2")
    assertTrue(list.findViewWithTag<View>("c2").isSelected)

    // c3 is on the unloaded second page, so the focus waits and selects it once Show more loads
    // it.
    state.focus("c3")
    tap(list, "Show more")
    assertTrue(list.findViewWithTag<View>("c3").isSelected)
  }

  @Test
  fun rowTapsAndSupportActionsReachTheHostAndBusyBlocksSupport() {
    var decorated: SozvSupportRow? = null
    val list = host(args = SozvConversationListArgs(locale = "en", supportRowDecorator = { _, support -> decorated = support }))
    list.findViewWithTag<View>("a1").performClick()
    // The call-in-progress label sends join for a3, and the support row's video button sends video
    // with no item.
    tap(list, "Call in progress · join")
    tap(list, "Video call")
    assertEquals(listOf("open" to "a1", "join" to "a3", "video" to null), actions)
    // The decorator receives the snapshot's support row.
    assertEquals(SozvSupportRow.builder().build(), decorated)
    assertTrue(texts(list).containsAll(listOf("Support", "Agents online", "Message", "Call")))

    // Busy support disables Call and shows a progress bar.
    state.setSupportBusy(true)
    assertFalse(views(list).first { it is TextView && it.text.toString() == "Call" }.isEnabled)
    assertTrue(views(list).any { it is ProgressBar })
  }

  @Test
  fun failedLoadShowsTheErrorAndRetryLoadsAgain() {
    val source = ChatsSource(active, closed).apply { failure = IOException("down") }
    val list = host(source)
    assertTrue(texts(list).containsAll(listOf("Couldn't load chats", "Retry")))
    source.failure = null
    // Retry loads the snapshot again and the error goes away.
    tap(list, "Retry")
    assertTrue("Anna" in texts(list))
    assertFalse("Retry" in texts(list))
  }

  @Test
  fun failedClosedPageOffersARetryOfTheSamePage() {
    val source = ChatsSource(active, closed).apply { closedFailure = IOException("down") }
    val list = host(source)
    tap(list, "▸ Ended · 5")
    source.closedFailure = null
    tap(list, "Couldn't load. Tap to retry")
    assertTrue(texts(list).containsAll(listOf("Closed 1", "Closed 2")))
    // The retry asks for offset 0 again, not for the next page.
    assertEquals(listOf(0, 0), source.offsets)
  }

  @Test
  fun closingAChatReloadsTheListWhileItIsAttached() {
    val source = ChatsSource(active, closed)
    host(source)
    val chat = NativeDirectChatScreenSnapshot(SozvChatArgs(chatId = "direct_1_2", apiBaseUrl = "", socketUrl = "", currentUserId = 1, contactUserId = 2))
    // A back action from a chat while the list is attached triggers a second load.
    SozvChatKit.emitAction("back", chat)
    idle()
    assertEquals(2, source.loads)
    // Once the list is detached, dismissed causes no further load.
    activity.setContentView(View(activity))
    SozvChatKit.emitAction("dismissed", chat)
    idle()
    assertEquals(2, source.loads)
  }

  @Test
  fun emptySnapshotShowsTheEmptyState() {
    val list = host(ChatsSource(emptyList(), emptyList()))
    assertTrue(texts(list).containsAll(listOf("No chats yet", "New chats will appear here.")))
    // With nothing active or closed, no accordion header is shown.
    assertFalse(texts(list).any { it.contains("Ended") })
  }

  @Test
  fun aNewViewOnTheSameStateRestoresItWithoutFetching() {
    val list = host()
    tap(list, "Unread")
    tap(list, "▸ Ended · 5")
    search(list, "n")
    val again = ChatsSource(active, closed)
    val restored = host(again)
    // The new view restores the search, chip and accordion from the state without calling its
    // source.
    assertEquals(0, again.loads)
    assertEquals("n", views(restored).filterIsInstance<EditText>().single().text.toString())
    assertTrue(views(restored).first { it is TextView && it.text.toString() == "Unread" }.isSelected)
    assertTrue(texts(restored).containsAll(listOf("Anna", "▾ Ended · 5")))

    // reload on the state loads through the source of the view now attached.
    state.reload()
    assertEquals(1, again.loads)
  }
}
