/*
 * Tests, under Robolectric, that the incoming-call config is saved, reloaded and validated, and
 * that call pushes parse, survive an Intent round trip and drive answer and decline posts. Each
 * test gets its own loopback Backend, which is closed after the test. configured() saves a config
 * whose apiBaseUrl points at that backend, so the config's posts reach it. statusOf reads the HTTP
 * status from a post that is expected to fail.
 */
package one.sozv.rn

import android.content.Intent
import android.os.Parcel
import backend.Backend
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The config and push types as SozvIncomingCalls uses them, against the backend stand-in's incoming paths. */
@RunWith(RobolectricTestRunner::class)
class SozvIncomingPushTest {
  private val app = RuntimeEnvironment.getApplication()
  private val backend = Backend("token", "app")
  /**
   * The room URL is never fetched; it only has to come back unchanged as the answer's room_url.
   */
  private val room = "http://127.0.0.1:9/rooms/r1?token=p1&role=callee"

  @After fun close() = backend.close()

  private fun configured(): SozvIncomingConfig {
    SozvIncomingConfig.save(app, JSONObject().put("apiBaseUrl", backend.url))
    return SozvIncomingConfig.load(app)!!
  }

  /**
   * If the block succeeds or throws another type, the cast itself throws, so the test fails.
   */
  private fun statusOf(block: () -> Unit) = (runCatching(block).exceptionOrNull() as SozvIncomingConfig.HttpError).status

  @Test
  fun configureSavesTheConfigForLaterProcessesAndNullClearsIt() {
    val json = JSONObject().put("apiBaseUrl", backend.url).put("accentColor", "#5A82EA").put("isDarkTheme", true)
      .put("locale", "ru").put("channelName", "Calls").put("notificationIcon", "ic_native_phone_fill")
    SozvIncomingConfig.save(app, json)
    val config = SozvIncomingConfig.load(app)!!
    // A "#RRGGBB" string comes back as an opaque ARGB int: "#5A82EA" becomes 0xFF5A82EA.
    assertEquals(0xFF5A82EA.toInt(), config.accentColor)
    assertTrue(config.isDarkTheme)
    assertEquals(listOf("ru", "Calls", "ic_native_phone_fill"), listOf(config.locale, config.channelName, config.notificationIcon))
    // A numeric accentColor is kept as given, with no alpha added: 0x112233 stays 0x112233. The
    // JSON is copied through its string form first, so the saved object is left unchanged.
    assertEquals(0x112233, SozvIncomingConfig.fromJson(JSONObject(json.toString()).put("accentColor", 0x112233))!!.accentColor)

    SozvIncomingConfig.save(app, null)
    assertNull(SozvIncomingConfig.load(app))
  }

  @Test
  fun configWithoutAnHttpBaseUrlIsRefused() {
    assertNull(SozvIncomingConfig.fromJson(JSONObject().put("locale", "en")))
    assertNull(SozvIncomingConfig.fromJson(JSONObject().put("apiBaseUrl", "ftp://127.0.0.1")))
  }

  @Test
  fun ringPushSurvivesTheNotificationIntentAndAnswersOnce() {
    val push = backend.incoming.ring("Anna", room, video = true) + ("call_context" to """{"service":"Delivery"}""")
    val info = SozvIncomingInfo.parse(push)!!
    assertTrue(info.isRingable)
    val parcel = Parcel.obtain()
    // Writing the Intent into a Parcel puts the bundle through the same marshalling an Intent
    // undergoes between processes.
    Intent().putExtra("data", info.toBundle()).writeToParcel(parcel, 0)
    // Rewinds the parcel so createFromParcel reads from the start rather than from the end of what
    // was written.
    parcel.setDataPosition(0)
    val back = SozvIncomingInfo.fromBundle(Intent.CREATOR.createFromParcel(parcel).getBundleExtra("data"))!!
    assertEquals(info.toJson().toString(), back.toJson().toString())
    assertEquals("Anna", back.toJson().getString("name"))
    assertTrue(back.toJson().getBoolean("isVideo"))
    assertEquals("Delivery", back.callContext?.service)

    val config = configured()
    val body = JSONObject().put("pickup_token", back.pickupToken)
    assertEquals(room, config.post(back.answerPath!!, body).getString("room_url"))
    // A second answer finds the call over.
    assertEquals(409, statusOf { config.post(back.answerPath!!, body) })
  }

  @Test
  fun declineNeedsThePushesPickupTokenAndEndsTheCall() {
    val info = SozvIncomingInfo.parse(backend.incoming.ring("Anna", room))!!
    val config = configured()
    // The wrong token is refused with 403 and leaves the call ringing, so the real decline that
    // follows still applies.
    assertEquals(403, statusOf { config.post(info.declinePath!!, JSONObject().put("pickup_token", "guess")) })
    config.post(info.declinePath!!, JSONObject().put("pickup_token", info.pickupToken))
    assertEquals("declined", backend.incoming.calls[info.callId]!!.state)
  }

  @Test
  fun pushesThatDoNotRing() {
    // Not a call push, and a ring without its call id: left to the host.
    assertNull(SozvIncomingInfo.parse(mapOf("action" to "message", "call_id" to "c1")))
    assertNull(SozvIncomingInfo.parse(mapOf("action" to "ring", "room_call" to "true")))
    assertNull(SozvIncomingInfo.fromBundle(null))
    // A cancel without an id cancels whichever call rings.
    val cancel = SozvIncomingInfo.parse(mapOf("action" to "cancel", "reason" to "no_answer"))!!
    // Without a call_id, callId is the empty string rather than null.
    assertEquals(listOf(true, "", false, "no_answer"), listOf(cancel.isCancel, cancel.callId, cancel.isRingable, cancel.reason))
    // A call that is not a room call is claimed but not rung.
    assertFalse(SozvIncomingInfo.parse(mapOf("action" to "ring", "call_id" to "c2"))!!.isRingable)
  }
}
