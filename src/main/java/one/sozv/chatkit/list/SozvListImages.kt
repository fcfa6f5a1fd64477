/*
 * Loads list images either from HTTP(S) URLs on a fixed pool of three background threads or from
 * inline SVG text rendered on the calling thread, and keeps the resulting bitmaps in one shared
 * LRU cache. Each load first writes its cache key into the view's tag. The download result is
 * posted to the main thread and applied only if the tag still holds that key, so a recycled view
 * never shows an image meant for an earlier binding. Downloads that look like SVG go through the
 * same renderer as inline SVG, and other bytes are decoded with power-of-two subsampling.
 */
package one.sozv.chatkit.list

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.LruCache
import android.widget.ImageView
import com.caverock.androidsvg.SVG
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors
import one.sozv.chatkit.SozvChatKit

/** Загрузка и кэш картинок списка: обычные URL и inline SVG. */
internal object SozvListImages {

    private const val TAG = "SozvConversationList"
    /**
     * Entries are weighed by pixel bytes, so the limit is 8 MiB of bitmaps. For example, a 64×64
     * ARGB_8888 bitmap costs 16384 bytes.
     */
    private val cache = object : LruCache<String, Bitmap>(8 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }
    private val executor = Executors.newFixedThreadPool(3)
    private val main = Handler(Looper.getMainLooper())

    fun loadUrl(
        view: ImageView,
        url: String?,
        sizePx: Int,
        onReady: () -> Unit = {},
        onMissing: () -> Unit = {},
    ) {
        val normalizedUrl = url?.trim()?.let { if (it.startsWith("//")) "https:$it" else it }
            ?.takeIf { it.startsWith("http://") || it.startsWith("https://") }
        if (normalizedUrl == null) {
            // Clearing the tag makes any download still pending for this view fail its tag check.
            view.tag = null
            view.setImageDrawable(null)
            onMissing()
            return
        }

        // The size is part of the key, so the same URL requested at two sizes is cached twice.
        val key = "url:$sizePx:$normalizedUrl"
        view.tag = key
        val cached = cache.get(key)
        if (cached != null) {
            view.setImageBitmap(cached)
            onReady()
            return
        }

        // While the download runs, the view is empty and the caller is told the image is missing.
        // onReady follows only if the download succeeds.
        view.setImageDrawable(null)
        onMissing()
        executor.execute {
            // Ошибка конкретной картинки не ломает список: элемент просто остаётся без картинки.
            val bitmap = runCatching { download(normalizedUrl, sizePx) }
                .onFailure { Log.d(TAG, "картинка не загрузилась", it) }
                .getOrNull() ?: return@execute
            // The bitmap is cached even when the view has since been rebound, so the next bind of
            // this URL hits the cache.
            cache.put(key, bitmap)
            main.post {
                if (view.tag == key) {
                    view.setImageBitmap(bitmap)
                    onReady()
                }
            }
        }
    }

    fun loadSvg(view: ImageView, svg: String, sizePx: Int): Boolean {
        val key = "svg:$sizePx:${svg.hashCode()}:${svg.length}"
        view.tag = key
        // On a cache miss, rendering runs synchronously. A failed render sets a null image and
        // makes the method return false.
        val bitmap = cache.get(key) ?: renderSvg(svg, sizePx)?.also { cache.put(key, it) }
        view.setImageBitmap(bitmap)
        return bitmap != null
    }

    private fun download(url: String, sizePx: Int): Bitmap? {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        SozvChatKit.decorateConnection(connection)
        return try {
            // A non-2xx response returns null, and the finally block still disconnects.
            if (connection.responseCode !in 200..299) return null
            val bytes = connection.inputStream.use { it.readBytes() }
            val contentType = connection.contentType.orEmpty().lowercase(Locale.ROOT)
            // Only the first 256 bytes, trimmed of leading whitespace, are sniffed for an SVG or
            // XML start.
            val firstBytes = String(bytes, 0, minOf(bytes.size, 256)).trimStart()
            // SVG распознаётся и по типу содержимого, и по началу самих данных.
            val isSvg = "svg" in contentType ||
                firstBytes.startsWith("<svg") ||
                firstBytes.startsWith("<?xml")
            if (isSvg) return renderSvg(String(bytes), sizePx)

            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            // Example with a 1000×800 image and sizePx 200: at 2, 500≥200 and 400≥200 hold; at 4,
            // 250 and 200 still hold. At 8, 125 fails, so the decode uses 4 and gives about
            // 250×200. Both sides never fall below sizePx.
            var sampleSize = 1
            // Уменьшаем картинку при декодировании, пока обе стороны не меньше sizePx.
            while (
                bounds.outWidth / (sampleSize * 2) >= sizePx &&
                bounds.outHeight / (sampleSize * 2) >= sizePx
            ) {
                sampleSize *= 2
            }
            val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
            // Returns null when the bytes are not a decodable image.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        } finally {
            connection.disconnect()
        }
    }

    private fun renderSvg(svg: String, sizePx: Int): Bitmap? {
        return runCatching {
            val document = SVG.getFromString(svg)
            if (document.documentViewBox == null && document.documentWidth > 0f && document.documentHeight > 0f) {
                // Без viewBox задаём его по width/height, чтобы рисунок масштабировался под размер.
                document.setDocumentViewBox(0f, 0f, document.documentWidth, document.documentHeight)
            }
            document.setDocumentWidth("100%")
            document.setDocumentHeight("100%")
            // The output is always a sizePx square. A non-positive size makes createBitmap throw,
            // and runCatching turns that into null.
            val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
            document.renderToCanvas(Canvas(bitmap), RectF(0f, 0f, sizePx.toFloat(), sizePx.toFloat()))
            bitmap
        }
            .onFailure { Log.d(TAG, "SVG не разобран", it) }
            .getOrNull()
    }
}
