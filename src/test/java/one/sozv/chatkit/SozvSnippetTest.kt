/*
 * Checks how SozvSnippet.parse and fromMessageMetadata handle input they cannot fully read. A
 * snippet without a usable title comes back null, and so does metadata whose snippet field is
 * missing, unparsable or not a string. A snippet that does parse keeps going and puts defaults in
 * place of the parts it cannot read. The second test also checks that SozvSnippetView takes its
 * map point from the route when no map reads, and that it finds an icon drawable for every type
 * and for unknown names.
 */
package one.sozv.chatkit

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SozvSnippetTest {
  @Test
  fun parsersGiveNullOnWhatTheyCannotRead() {
    // A type and an id are not enough: without a title, or with a blank or null one, the whole
    // snippet is null.
    assertNull(SozvSnippet.parse(JSONObject("""{"id":"x","type":"ride"}""")))
    assertNull(SozvSnippet.parse(JSONObject("""{"title":"  "}""")))
    assertNull(SozvSnippet.parse(JSONObject("""{"title":null}""")))
    assertNull(SozvSnippet.fromMessageMetadata(JSONObject("""{"kind":"snippet"}""")))
    assertNull(SozvSnippet.fromMessageMetadata(JSONObject("""{"snippet":"{not json"}""")))
    assertNull(SozvSnippet.fromMessageMetadata(JSONObject("""{"snippet":42}""")))
  }

  @Test
  fun partsThatDoNotReadFallBackOrDropAlone() {
    val s = SozvSnippet.parse(
      JSONObject(
        """{"type":"parcel","title":"T","subtitle":null,"status":{"text":"S","tone":"odd"},"order_number":12,
        "map":{"lat":1},"route":{"to":{"lat":1,"lon":2},"path":[[1,2],{"lat":3,"lon":4},"x",[5]]},
        "actions":[{"title":"no id"},{"id":"a","title":"A","payload":{"send_text":"hi"}}]}""",
      ),
    )!!
    // The unknown type parcel becomes OTHER, the missing id becomes an empty string, the
    // unreadable tone odd falls back to MUTED, and the numeric order_number is kept as text.
    assertEquals(SozvSnippet.Type.OTHER, s.type)
    assertEquals("", s.id)
    assertNull(s.displaySubtitle)
    assertEquals(SozvSnippet.Status("S", SozvSnippet.Tone.MUTED), s.status)
    assertEquals("12", s.orderNumber)
    // The map has no lon, so it is dropped. Of the four path entries, only the pair [1,2] and the
    // lat/lon object read; "x" and the one-element [5] are skipped. The map point therefore comes
    // from route.to.
    assertNull(s.map)
    assertEquals(listOf(1.0 to 2.0, 3.0 to 4.0), s.route!!.path)
    assertEquals(s.route!!.to, SozvSnippetView.mapPointOf(s))
    // The action without an id is dropped, and the kept action gets the SECONDARY style because it
    // names none.
    assertEquals(listOf("a"), s.actions.map { it.id })
    assertEquals(SozvSnippet.Style.SECONDARY, s.actions[0].style)
    // Every type and any unknown icon name has a drawable.
    for (type in SozvSnippet.Type.values()) assertNotEquals(0, SozvSnippetView.snippetIconRes(SozvSnippetView.typeIconName(type)))
    assertNotEquals(0, SozvSnippetView.snippetIconRes("no-such-icon"))
  }
}
