/*
 * Checks how call arguments are built from bridge JSON, from a dialing map and by copy, and how
 * the protocol reads them. apiBaseUrl, roomToken and participantToken are required, and a missing
 * or blank one makes fromJson return null. isCaller follows the role unless copy is given it
 * explicitly. shouldOffer is true for a caller and false once the role becomes callee.
 */
package one.sozv.chatkit.call

import android.graphics.Color
import one.sozv.chatkit.SozvChatAgent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SozvTenantCallArgsTest {
  private val offer = JSONObject().put("shouldOffer", true)

  @Test
  fun fullCallJsonAsTheBridgePassesIt() {
    val args = SozvTenantCallArgs.fromJson(JSONObject("""{"apiBaseUrl":"http://127.0.0.1:1","roomToken":"r1",
      "participantToken":"p1","role":"callee","contactName":" Ann ","contactAvatarUrl":"http://a/ann.png",
      "isVideo":true,"locale":"de","isDarkTheme":false,"accentColor":"#FF0000","subtitle":"Order 7",
      "agent":{"id":"sales","name":"Sales"},"callContext":{"reason":"Delivery"},"transferId":"t9"}"""))!!
    assertEquals("callee", args.role)
    assertFalse(args.isCaller)
    // The contact name is trimmed, and contactAvatarUrl lands in photoUrl.
    assertEquals("Ann", args.contactName)
    assertEquals("http://a/ann.png", args.photoUrl)
    assertTrue(args.isVideo)
    assertEquals(false, args.isDarkTheme)
    // The hex string #FF0000 parses to Color.RED.
    assertEquals(Color.RED, args.accentColor)
    assertEquals("sales", args.agent?.id)
    assertTrue(args.isAgent)
    assertEquals("Delivery", args.callContext?.reason)
    // transferId is sent in the join payload under the key transfer.
    assertEquals("t9", SozvTenantProtocol.joinPayload(args).getString("transfer"))
  }

  @Test
  fun minimalJsonIsACallerAndBadArgsAreRefused() {
    val args = SozvTenantCallArgs.fromJson(
      JSONObject().put("apiBaseUrl", "http://h").put("roomToken", "r").put("participantToken", "p"))!!
    assertTrue(args.isCaller)
    // A missing name defaults to empty, a missing theme to null, and no agent means it is not an
    // agent call.
    assertEquals("", args.contactName)
    assertNull(args.isDarkTheme)
    assertFalse(args.isAgent)
    assertTrue(SozvTenantProtocol.shouldOffer(offer, args))

    // roomToken is absent, so fromJson refuses.
    assertNull(SozvTenantCallArgs.fromJson(JSONObject().put("apiBaseUrl", "http://h").put("participantToken", "p")))
    // A blank participantToken is refused like a missing one.
    assertNull(SozvTenantCallArgs.fromJson(
      JSONObject().put("apiBaseUrl", "http://h").put("roomToken", "r").put("participantToken", " ")))
  }

  @Test
  fun dialingMapBecomesACallerWithPlaceholders() {
    val args = SozvTenantCallArgs.fromMap(
      SozvTenantDialing.displayMap(mapOf("contactName" to "Bob", "isVideo" to true, "role" to "callee")))!!
    // displayMap forces the caller role whatever the map said and fills placeholder room and base
    // URL values, so fromMap accepts the map.
    assertEquals("caller", args.role)
    assertTrue(args.isCaller)
    assertEquals("Bob", args.contactName)
    assertTrue(args.isVideo)
    assertTrue(args.roomToken.isNotBlank() && args.apiBaseUrl.isNotBlank())
  }

  @Test
  fun copyFollowsARoleChangeUnlessIsCallerIsGiven() {
    val agent = SozvChatAgent.builder("a").name("Agent").build()
    val caller = one.sozv.chatkit.SozvHeaderCall.agentCallArgs("http://h", "r", "p", agent, "", "en", true)!!
    assertTrue(caller.isCaller)
    // accept(): a caller-role call answered becomes the callee and no longer offers.
    val answered = caller.copy(role = "callee")
    assertFalse(answered.isCaller)
    assertFalse(SozvTenantProtocol.shouldOffer(offer, answered))
    // The agent voice path keeps the caller role but offers only through the early offer.
    val voice = caller.copy(role = "caller", contactName = "Agent", isCaller = false, locale = "de")
    assertFalse(voice.isCaller)
    assertEquals("caller", voice.role)
    assertEquals("de", voice.locale)
    // A copy that leaves the role alone keeps the caller flag.
    assertTrue(caller.copy(contactName = "X").isCaller)
  }
}
