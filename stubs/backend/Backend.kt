// Stand-in for the app's backend servers, which can't be had here: one small HTTP server on this
// machine (127.0.0.1) that does the servers' work for the calls the app makes: it checks the bearer
// token and app id it was started with, and stores what it receives so that a caller can read it
// back. Tests run it inside their JVM; `main` runs it as its own process (README).
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import org.json.JSONObject

class Backend(val token: String, val appId: String, port: Int = 0) : Closeable {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
  val location = LocationApi(this)
  val incoming = IncomingApi(this)

  val port: Int get() = server.address.port
  val url: String get() = "http://127.0.0.1:$port"

  init {
    location.register(server)
    incoming.register(server)
    server.executor = Executors.newCachedThreadPool()
    server.start()
  }

  override fun close() = server.stop(0)

  /** Answers [status] unless the request carries this backend's bearer token and app id. */
  internal fun authorize(exchange: HttpExchange): Int? = when {
    exchange.requestHeaders.getFirst("Authorization") != "Bearer $token" -> 401
    query(exchange)["app_id"] != appId -> 403
    else -> null
  }

  internal fun query(exchange: HttpExchange): Map<String, String> =
    exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }.associate {
      val (key, value) = it.split('=', limit = 2)
      URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }

  internal fun body(exchange: HttpExchange): JSONObject =
    JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))

  internal fun respond(exchange: HttpExchange, status: Int, body: JSONObject = JSONObject()) {
    val bytes = body.toString().toByteArray(Charsets.UTF_8)
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
  }

  companion object {
    /** Runs the backend as its own process: `Backend <port> <token> <appId>`. */
    @JvmStatic
    fun main(args: Array<String>) {
      val backend = Backend(args.getOrElse(1) { "token" }, args.getOrElse(2) { "app" }, args.getOrElse(0) { "8080" }.toInt())
      println("backend listening on ${backend.url} (token ${backend.token}, app_id ${backend.appId})")
    }
  }
}
