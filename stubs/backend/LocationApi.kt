// Stand-in for the worker-location API of the app's backend (see Backend): POST /api/location/my
// takes one point, POST /api/location/batch the queued points; both are stored in arrival order.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

class LocationApi internal constructor(private val backend: Backend) {
  /** Each point received, with the endpoint that took it ("my" or "batch"). */
  val points = CopyOnWriteArrayList<Pair<String, JSONObject>>()

  /** Requests refused for their method, token or app id, counted once answered. */
  val refusedRequests = AtomicInteger()

  internal fun register(server: HttpServer) {
    server.createContext("/api/location/my") { exchange ->
      receive(exchange) { body -> listOf(body.getJSONObject("location")) }
    }
    server.createContext("/api/location/batch") { exchange ->
      receive(exchange) { body -> body.getJSONArray("points").let { array -> (0 until array.length()).map { array.getJSONObject(it) } } }
    }
  }

  private fun receive(exchange: HttpExchange, read: (JSONObject) -> List<JSONObject>) {
    val endpoint = exchange.requestURI.path.substringAfterLast('/')
    val refused = if (exchange.requestMethod != "POST") 405 else backend.authorize(exchange)
    if (refused != null) return backend.respond(exchange, refused).also { refusedRequests.incrementAndGet() }
    val received = runCatching { read(backend.body(exchange)) }.getOrNull() ?: return backend.respond(exchange, 400)
    received.forEach { points.add(endpoint to it) }
    backend.respond(exchange, 200, JSONObject().put("stored", received.size))
  }
}
