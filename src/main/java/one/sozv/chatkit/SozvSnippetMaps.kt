package one.sozv.chatkit

import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.tan

/** The slippy-tile map configuration used by snippets.
 *
 * Points render on raster tiles fetched from [tileUrlTemplate], which
 * defaults to OpenStreetMap; respect the tile provider's terms
 * (attribution, caching, rate limits). */
object SozvSnippetMaps {
    @JvmStatic var tileUrlTemplate = "https://tile.openstreetmap.org/{z}/{x}/{y}.png"
    @JvmStatic var userAgent = "SozvChatKit-Android/1.0"
    @JvmStatic var attribution = "© OpenStreetMap"

    internal const val DEFAULT_ZOOM = 15

    /**
     * Plain text substitution with no encoding, so the template must hold literal placeholders.
     */
    internal fun tileUrl(z: Int, x: Int, y: Int): String =
        tileUrlTemplate
            .replace("{z}", z.toString())
            .replace("{x}", x.toString())
            .replace("{y}", y.toString())

    /** Normalized Web Mercator position (0..1) of a longitude. */
    internal fun worldX(lon: Double): Double = (lon + 180.0) / 360.0

    /** Normalized Web Mercator position (0..1) of a latitude. */
    internal fun worldY(lat: Double): Double {
        // ±85.05112878° is the Web Mercator limit where the world is square; toward ±90 the
        // formula diverges.
        val clamped = lat.coerceIn(-85.05112878, 85.05112878)
        val rad = clamped * Math.PI / 180.0
        // Latitude 0 gives 0.5; northern latitudes give values below 0.5.
        return (1.0 - ln(tan(rad) + 1.0 / cos(rad)) / Math.PI) / 2.0
    }
}
