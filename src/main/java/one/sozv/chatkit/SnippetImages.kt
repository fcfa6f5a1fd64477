package one.sozv.chatkit

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.LruCache
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import kotlin.math.max

/**
 * Map tiles and images for [SnippetMapView] and [SozvLiveMapView]: an 8 MiB memory cache that
 * [cached] reads while drawing, filled in the background by [fetch]. A URL is requested once at
 * a time, and a URL that failed is not asked again for [RETRY_MS].
 */
internal object SnippetImages {
    private const val RETRY_MS = 60_000L

    private val cache = object : LruCache<String, Bitmap>(8 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    /** URL -> callbacks waiting for its one request. */
    private val inFlight = HashMap<String, MutableList<() -> Unit>>()
    private val failedAt = HashMap<String, Long>()
    private val pool = Executors.newFixedThreadPool(2) { r -> Thread(r, "SnippetImages").apply { isDaemon = true } }

    fun cached(url: String): Bitmap? = cache.get(url)

    /**
     * Downloads [url] with [userAgent], decodes it to about [sizePx] and calls [onReady] on the
     * main thread once it is cached. Nothing is called on failure.
     */
    fun fetch(url: String, sizePx: Int, userAgent: String, onReady: () -> Unit) {
        synchronized(this) {
            inFlight[url]?.let { it += onReady; return }
            if (cache.get(url) != null) return
            failedAt[url]?.let { if (SystemClock.elapsedRealtime() - it < RETRY_MS) return }
            inFlight[url] = mutableListOf(onReady)
        }
        pool.execute {
            val bitmap = runCatching { download(url, sizePx, userAgent) }.getOrNull()
            val waiting = synchronized(this) {
                if (bitmap != null) {
                    cache.put(url, bitmap)
                    failedAt.remove(url)
                } else {
                    failedAt[url] = SystemClock.elapsedRealtime()
                }
                inFlight.remove(url).orEmpty()
            }
            if (bitmap != null) Handler(Looper.getMainLooper()).post { waiting.forEach { it() } }
        }
    }

    private fun download(url: String, sizePx: Int, userAgent: String): Bitmap? {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.setRequestProperty("User-Agent", userAgent)
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
            val bytes = conn.inputStream.use { it.readBytes() }
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            var sample = 1
            while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= sizePx) sample *= 2
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
        } finally {
            conn.disconnect()
        }
    }
}
