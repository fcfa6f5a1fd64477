package one.sozv.rn

import android.os.Bundle
import one.sozv.chatkit.call.SozvCallContext
import org.json.JSONObject

/**
 * One incoming-call push, read from the host's data message (keys in the README). The push data
 * is kept as it came, so [toBundle] and [fromBundle] carry the whole call through the
 * notification's intents.
 */
class SozvIncomingInfo private constructor(private val data: Map<String, String>) {
  private fun text(key: String): String? = data[key]?.trim()?.takeIf { it.isNotEmpty() && it != "null" }

  /** "ring" or "cancel". */
  val action: String? = text("action")
  val isCancel: Boolean = action == "cancel"
  /** Empty only on a cancel, which then cancels whichever call is active. */
  val callId: String = text("call_id").orEmpty()
  val roomCall: Boolean = text("room_call").toBoolean()
  val video: Boolean = text("is_video").toBoolean()
  val expiresAtMs: Long? = text("expires_at_ms")?.toLongOrNull()
  val reason: String? = text("reason")
  val name: String? = text("contact_name")
  val subtitle: String? = text("subtitle")
  val callContext: SozvCallContext? = SozvCallContext.fromJson(text("call_context"))
  val answerPath: String? = text("answer_path")
  val declinePath: String? = text("decline_path")
  val pickupToken: String? = text("pickup_token")

  /** Only a room call can be answered here. */
  val isRingable: Boolean get() = !isCancel && roomCall

  /** The JS event payload; a new object each time, since callers add to it. */
  fun toJson(): JSONObject =
      JSONObject()
          .put("callId", callId)
          .put("isVideo", video)
          .put("name", name)
          .put("subtitle", subtitle)
          .put("expiresAtMs", expiresAtMs)
          .put("callContext", callContext?.toJson())

  fun toBundle(): Bundle = Bundle().apply { data.forEach { (key, value) -> putString(key, value) } }

  companion object {
    /** Null for a push that is not an incoming-call message, or a ring without a call id. */
    fun parse(data: Map<String, String>): SozvIncomingInfo? {
      val info = SozvIncomingInfo(data)
      if (info.action != "ring" && !info.isCancel) return null
      if (!info.isCancel && info.callId.isEmpty()) return null
      return info
    }

    fun fromBundle(bundle: Bundle?): SozvIncomingInfo? =
        bundle?.let { b -> parse(b.keySet().associateWith { b.getString(it).orEmpty() }) }
  }
}
