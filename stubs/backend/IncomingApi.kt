// Stand-in for the incoming-call paths of the app's backend (see Backend): a call it rings gets the
// push data the SDK reads (SozvIncomingInfo, keys in the README); its answer path hands the callee
// the call's room once, its decline path ends the call, and both check the call's pickup token.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class IncomingApi internal constructor(private val backend: Backend) {
  class Call(val id: String, val pickupToken: String, val name: String, val roomUrl: String, val video: Boolean) {
    /** "ringing", then "answered" or "declined". */
    @Volatile var state = "ringing"
  }

  val calls = ConcurrentHashMap<String, Call>()

  /** Rings [name]'s call into the room the callee joins at [roomUrl]; returns the push data. */
  fun ring(name: String, roomUrl: String, video: Boolean = false, expiresInMs: Long = 30_000): Map<String, String> {
    val call = Call(UUID.randomUUID().toString(), UUID.randomUUID().toString(), name, roomUrl, video)
    calls[call.id] = call
    return mapOf(
      "action" to "ring", "call_id" to call.id, "room_call" to "true", "is_video" to "$video",
      "contact_name" to name, "expires_at_ms" to "${System.currentTimeMillis() + expiresInMs}",
      "answer_path" to "/api/incoming/${call.id}/answer", "decline_path" to "/api/incoming/${call.id}/decline",
      "pickup_token" to call.pickupToken,
    )
  }

  internal fun register(server: HttpServer) {
    server.createContext("/api/incoming/") { exchange -> handle(exchange) }
  }

  private fun handle(exchange: HttpExchange) {
    val (id, step) = exchange.requestURI.path.removePrefix("/api/incoming/").split('/').let { it[0] to it.getOrNull(1) }
    val call = calls[id] ?: return backend.respond(exchange, 404)
    if (exchange.requestMethod != "POST" || step !in setOf("answer", "decline")) return backend.respond(exchange, 405)
    val token = runCatching { backend.body(exchange).optString("pickup_token") }.getOrNull()
    if (token != call.pickupToken) return backend.respond(exchange, 403)
    val answer = synchronized(call) {
      when {
        step == "decline" && call.state != "declined" -> JSONObject().also { call.state = "declined" }
        step == "answer" && call.state == "ringing" -> JSONObject()
          .put("participant_side", "callee").put("room_url", call.roomUrl)
          .put("contact_name", call.name).put("is_video", call.video)
          .also { call.state = "answered" }
        else -> null
      }
    }
    // A call answered or declined already is over for a second answer or decline.
    backend.respond(exchange, if (answer == null) 409 else 200, answer ?: JSONObject())
  }
}
