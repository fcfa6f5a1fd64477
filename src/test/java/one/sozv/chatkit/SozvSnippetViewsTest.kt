/*
 * Exercises the snippet views inside a Robolectric activity. Agent-message metadata is parsed into
 * snippets, which are shown three ways: as cards in SozvSnippetListView, as a pinned bar that
 * opens SozvSnippetDetailSheet, and as maps that draw tiles fetched through SnippetImages from a
 * local TileBackend. Helpers walk the view tree to gather texts, to click the clickable ancestor
 * of a label and to find the map view. Each click idles the main looper so that posted callbacks
 * run before the asserts. Tile checks loop, drawing and idling, until every requested tile is
 * cached, because fetches finish on other threads.
 */
package one.sozv.chatkit

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.TileBackend
import com.lorradex.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SozvSnippetViewsTest {
  /**
   * Fills every section of a ride, so the card must show the source, time, status, subtitle, order
   * number, both route labels, the ETA and both actions. The order number key here is orderNumber,
   * while the parser test uses order_number.
   */
  private val ride = """{"id":"r1","type":"ride","title":"Toyota Camry","subtitle":"A 123 BC",
    "status":{"text":"Arriving","tone":"ok"},"time":"5 min","orderNumber":"4711","source":{"label":"Taxi"},
    "map":{"lat":55.75,"lon":37.61},"route":{"from":{"lat":55.75,"lon":37.61,"label":"Home"},
    "to":{"lat":55.76,"lon":37.64,"label":"Office"},"eta":"12 min"},
    "actions":[{"id":"cancel","title":"Cancel","style":"danger","payload":{"ride":"r1"}},
    {"id":"reply","title":"On my way","icon":"chat","payload":{"send_text":"On my way"}}]}"""
  /**
   * Here the status is a plain string rather than an object, and the action payload holds a number
   * that the test reads back later.
   */
  private val order = """{"id":"o7","type":"order","title":"Order 7","status":"Packed","time":"12:40",
    "actions":[{"id":"track","title":"Track","style":"primary","payload":{"order":7}}]}"""
  /**
   * Has no title, so it parses to null and mapNotNull drops it, which leaves two cards.
   */
  private val bad = """{"id":"x","type":"ride","subtitle":"no title"}"""

  private fun start(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  /** The snippet of an agent message whose metadata carries [snippet] as a JSON string. */
  private fun fromMessage(snippet: String) =
    AgentMessageInfo.parse(JSONObject().put("kind", "snippet").put("agent", JSONObject().put("id", "a1")).put("snippet", snippet))?.snippet

  /**
   * Collects the text of every TextView under v in depth-first order, so tests can assert on
   * content without knowing the layout.
   */
  private fun texts(v: View): List<String> = when (v) {
    is TextView -> listOf(v.text.toString())
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
  }

  /**
   * Finds the first TextView whose text equals text, climbs to its nearest clickable ancestor,
   * clicks it, and then idles the main looper so posted work runs. It throws if the text is not
   * found, and the climb fails if no ancestor up to the root is clickable.
   */
  private fun click(root: View, text: String) {
    fun find(v: View): View? = when {
      v is TextView && v.text.toString() == text -> v
      v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
      else -> null
    }
    var v = find(root)!!
    while (!v.isClickable) v = v.parent as View
    v.performClick()
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun mapIn(v: View): SnippetMapView? = when (v) {
    is SnippetMapView -> v
    is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { mapIn(v.getChildAt(it)) }
    else -> null
  }

  @Test
  fun agentMessageSnippetsShowAsCardsAndReportTheirActions() {
    val activity = start()
    val snippets = listOf(ride, order, bad).mapNotNull { fromMessage(it) }
    assertEquals(listOf("r1", "o7"), snippets.map { it.id })
    val got = mutableListOf<SozvSnippetAction>()
    val list = SozvSnippetListView(activity)
    activity.setContentView(list)
    // onAction receives a SozvSnippetAction carrying the action id, its payload and the id of the
    // snippet it came from.
    list.setSnippets(snippets, onAction = { got += it })

    assertEquals(2, list.childCount)
    val card = list.getChildAt(0)
    val rideTexts = texts(card)
    for (t in listOf("Toyota Camry", "Taxi", "5 min", "Arriving", "A 123 BC", "order #4711", "Home", "Office", "12 min", "Cancel", "On my way")) {
      assertTrue(t, t in rideTexts)
    }
    assertTrue(texts(list.getChildAt(1)).containsAll(listOf("Order 7", "12:40", "Packed", "Track")))

    click(list, "On my way")
    assertEquals(SozvSnippetAction("reply", got[0].payload, "r1"), got.single())
    assertEquals("On my way", got[0].payload!!.getString("send_text"))

    // Same content parsed again: the cards keep their bodies and only the listener changes.
    val header = (card as ViewGroup).getChildAt(0)
    val again = mutableListOf<SozvSnippetAction>()
    list.setSnippets(listOf(ride, order).mapNotNull { fromMessage(it) }, onAction = { again += it })
    // The header is the very same view object after the second setSnippets, and the Track click
    // below reaches only the new listener.
    assertSame(header, (list.getChildAt(0) as ViewGroup).getChildAt(0))
    click(list, "Track")
    assertEquals("track", again.single().id)
    assertEquals(7, again[0].payload!!.getInt("order"))
  }

  @Test
  fun pinnedBarOpensTheDetailSheetWhichUpdatesAndCloses() {
    val activity = start()
    // Runs the same flow for both snippets, pairing each with the label of its primary action in
    // the sheet.
    for ((json, primary) in listOf(ride to "Cancel", order to "Track")) {
      val snippet = fromMessage(json)!!
      val got = mutableListOf<String>()
      val bar = SozvSnippetPinnedBar(activity)
      activity.setContentView(bar)
      bar.bind(snippet) { got += it.id }
      assertTrue(texts(bar).contains(snippet.title))

      // Tapping the bar reports an action with id open to the bind callback and shows the detail
      // sheet for this snippet id.
      bar.performClick()
      shadowOf(Looper.getMainLooper()).idle()
      assertEquals(listOf("open"), got)
      assertTrue(SozvSnippetDetailSheet.isShowing(snippet.id))
      val dialog = ShadowDialog.getLatestDialog()
      val sheet = dialog.window!!.decorView
      assertTrue(texts(sheet).containsAll(listOf(snippet.title, primary)))

      // With one sheet open for this id, update is expected to return 1, and that sheet shows the
      // new status in place without reopening.
      assertEquals(1, SozvSnippetDetailSheet.update(snippet.copy(status = SozvSnippet.Status("Arrived", SozvSnippet.Tone.OK))))
      assertTrue("Arrived" in texts(sheet))

      // Each primary action's id is its label in lowercase, so the callback records cancel or
      // track. The tap also dismisses the dialog and clears the showing state.
      click(sheet, primary)
      assertEquals(primary.lowercase(), got.last())
      assertFalse(dialog.isShowing)
      assertFalse(SozvSnippetDetailSheet.isShowing(snippet.id))
    }
  }

  /**
   * Draws [view] until the tiles it asked the server for stop coming and are all cached, then
   * checks that the last drawing holds each of them, sent with the map User-Agent, and points.
   */
  private fun assertDrawsTiles(view: View, tiles: TileBackend) {
    // Gives up after twenty seconds. base is the server root before /{z}, so base plus a request
    // path rebuilds the tile URL that SnippetImages caches under.
    val end = System.currentTimeMillis() + 20_000
    val base = tiles.urlTemplate.substringBefore("/{z}")
    // asked holds the request count seen on the last pass where all tiles were cached, or -1
    // otherwise. The loop ends only when two passes in a row agree and at least one tile was
    // asked, so a drawing that sets off more requests is not taken as the last one.
    var asked = -1
    while (true) {
      val canvas = Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888))
      view.draw(canvas)
      val done = tiles.requests.all { SnippetImages.cached(base + it.path) != null }
      if (done && asked == tiles.requests.size && asked > 0) {
        // Counts the lines of the shadow canvas description that start with Bitmap for and contain
        // bytes, and requires exactly one drawn bitmap per tile request.
        val drawn = shadowOf(canvas).description.lines().count { it.startsWith("Bitmap for") && it.contains(" bytes ") }
        assertEquals(asked, drawn)
        assertTrue(tiles.requests.all { it.userAgent == SozvSnippetMaps.userAgent })
        // At least one circle was drawn, which is how the map points are checked.
        assertTrue(shadowOf(canvas).circlePaintHistoryCount > 0)
        return
      }
      asked = if (done) tiles.requests.size else -1
      assertTrue("tiles did not arrive", System.currentTimeMillis() < end)
      // Sleeps to let downloads progress off the main thread, then idles the looper so their
      // completion callbacks run before the next draw.
      Thread.sleep(100)
      shadowOf(Looper.getMainLooper()).idle()
    }
  }

  @Test
  fun mapsDrawTheirTilesFromTheTileServerAndTheirPoints() {
    val activity = start()
    TileBackend().use { tiles ->
      SozvSnippetMaps.tileUrlTemplate = tiles.urlTemplate
      val list = SozvSnippetListView(activity)
      list.setSnippets(listOf(fromMessage(ride)!!))
      val map = mapIn(list)!!
      // Laying out the map is needed because assertDrawsTiles builds its bitmap from view.width
      // and view.height. Without layout both are zero, and Bitmap.createBitmap rejects a zero
      // size.
      map.layout(0, 0, 600, 300)
      assertDrawsTiles(map, tiles)
    }
    TileBackend().use { tiles ->
      SozvSnippetMaps.tileUrlTemplate = tiles.urlTemplate
      val panel = SozvLiveMapPanel(activity)
      panel.map.update(listOf(SozvLivePerson("self", "Ann Lee", 55.75, 37.61, null)), 55.76 to 37.64, 55.75 to 37.61, Color.BLUE, false)
      panel.map.layout(0, 0, 600, 400)
      assertDrawsTiles(panel.map, tiles)
    }
  }

  @Test
  fun theLiveMapPanelsStopButtonHidesWhileCollapsedAndComesBackOnExpanding() {
    val panel = SozvLiveMapPanel(start())
    panel.bind("You are sharing your location", null, "Stop", false)
    // Collapsing hides the stop button even though bind gave it a label; the medium detent shows
    // it again.
    panel.setDetent(SozvLiveMapPanel.Detent.COLLAPSED, false)
    assertEquals(View.GONE, panel.stopButton.visibility)
    panel.setDetent(SozvLiveMapPanel.Detent.MEDIUM, false)
    assertEquals(View.VISIBLE, panel.stopButton.visibility)
  }

  @Test
  fun tileCacheAsksOncePerTileAndRemembersFailures() {
    TileBackend().use { tiles ->
      val good = tiles.urlTemplate.replace("{z}/{x}/{y}", "3/1/2")
      val missing = tiles.urlTemplate.replace("{z}/{x}/{y}", "3/9/9")
      var ready = 0
      // Six fetches in all end with ready equal to 3 and only two server requests. The good tile
      // is asked for once despite four fetches, and the missing tile is not asked for again after
      // it failed.
      repeat(3) { SnippetImages.fetch(good, 512, "ua-test") { ready++ } }
      SnippetImages.fetch(missing, 512, "ua-test") { ready++ }
      val end = System.currentTimeMillis() + 10_000
      while (SnippetImages.cached(good) == null || tiles.requests.size < 2) {
        assertTrue(System.currentTimeMillis() < end)
        Thread.sleep(20)
      }
      // Waits so the failure of the missing tile is recorded before it is fetched a second time.
      Thread.sleep(200)
      SnippetImages.fetch(missing, 512, "ua-test") { ready++ }
      SnippetImages.fetch(good, 512, "ua-test") { ready++ }
      Thread.sleep(200)
      shadowOf(Looper.getMainLooper()).idle()
      assertEquals(3, ready)
      assertEquals(listOf("/3/1/2.png", "/3/9/9.png"), tiles.requests.map { it.path }.sorted())
      assertTrue(tiles.requests.all { it.userAgent == "ua-test" })
      assertEquals(256, SnippetImages.cached(good)!!.width)
    }
  }
}
