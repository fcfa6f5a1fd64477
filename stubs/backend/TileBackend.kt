// Stand-in for the map tile server that SozvSnippetMaps.tileUrlTemplate names (an outside host):
// serves /{z}/{x}/{y}.png slippy tiles on 127.0.0.1 that it draws itself (a plain tile with its
// z/x/y written on it) and keeps, and records each request with its User-Agent.
package backend

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

class TileBackend : AutoCloseable {
  /** One tile request: its path and the User-Agent it carried. */
  data class Request(val path: String, val userAgent: String?)

  val requests = CopyOnWriteArrayList<Request>()
  private val tiles = ConcurrentHashMap<String, ByteArray>()
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

  /** The template to put into SozvSnippetMaps.tileUrlTemplate. */
  val urlTemplate: String get() = "http://127.0.0.1:${server.address.port}/{z}/{x}/{y}.png"

  init {
    server.createContext("/") { ex ->
      val path = ex.requestURI.path
      requests += Request(path, ex.requestHeaders.getFirst("User-Agent"))
      val m = Regex("/(\\d+)/(\\d+)/(\\d+)\\.png").matchEntire(path)
      val (z, x, y) = m?.destructured?.toList()?.map { it.toInt() } ?: listOf(-1, 0, 0)
      // Zoom 0..19, and x and y inside the 2^z grid; anything else is not a tile.
      if (z !in 0..19 || x >= (1 shl z) || y >= (1 shl z)) {
        ex.sendResponseHeaders(404, -1)
      } else {
        val png = tiles.getOrPut(path) { render(z, x, y) }
        ex.responseHeaders.add("Content-Type", "image/png")
        ex.sendResponseHeaders(200, png.size.toLong())
        ex.responseBody.use { it.write(png) }
      }
      ex.close()
    }
    server.executor = Executors.newFixedThreadPool(2)
    server.start()
  }

  override fun close() {
    server.stop(0)
    (server.executor as java.util.concurrent.ExecutorService).shutdownNow()
  }

  /** A 256 px tile: checkered fill, a darker border and "z/x/y" in a 3x5 pixel font. */
  private fun render(z: Int, x: Int, y: Int): ByteArray {
    val size = 256
    val fill = if ((x + y) % 2 == 0) intArrayOf(0xE8, 0xEE, 0xE4) else intArrayOf(0xDD, 0xE6, 0xEF)
    val rgb = Array(size) { r -> IntArray(size) { c -> if (r == 0 || c == 0) 0x8C9AA8 else (fill[0] shl 16) or (fill[1] shl 8) or fill[2] } }
    val label = "$z/$x/$y"
    val scale = 4
    label.forEachIndexed { i, ch ->
      val glyph = GLYPHS[ch] ?: return@forEachIndexed
      for (gy in 0 until 5) for (gx in 0 until 3) {
        if (glyph[gy * 3 + gx] != '1') continue
        for (dy in 0 until scale) for (dx in 0 until scale) {
          val px = 12 + (i * 4 + gx) * scale + dx
          if (px < size) rgb[12 + gy * scale + dy][px] = 0x33384A
        }
      }
    }
    val raw = ByteArrayOutputStream()
    for (row in rgb) {
      raw.write(0) // no filter
      for (p in row) { raw.write(p shr 16 and 0xFF); raw.write(p shr 8 and 0xFF); raw.write(p and 0xFF) }
    }
    val idat = ByteArrayOutputStream().also { o -> DeflaterOutputStream(o).use { it.write(raw.toByteArray()) } }
    val out = ByteArrayOutputStream()
    val data = DataOutputStream(out)
    data.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
    fun chunk(type: String, body: ByteArray) {
      data.writeInt(body.size)
      val typed = type.toByteArray() + body
      data.write(typed)
      data.writeInt(CRC32().apply { update(typed) }.value.toInt())
    }
    val header = ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(size); writeInt(size); write(byteArrayOf(8, 2, 0, 0, 0)) } }
    chunk("IHDR", header.toByteArray())
    chunk("IDAT", idat.toByteArray())
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
  }

  private companion object {
    /** 3x5 glyphs, rows top to bottom. */
    val GLYPHS = mapOf(
      '0' to "111101101101111", '1' to "010110010010111", '2' to "111001111100111",
      '3' to "111001111001111", '4' to "101101111001001", '5' to "111100111001111",
      '6' to "111100111101111", '7' to "111001001001001", '8' to "111101111101111",
      '9' to "111101111001111", '/' to "001001010100100",
    )
  }
}
