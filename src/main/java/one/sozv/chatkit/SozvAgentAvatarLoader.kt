/*
 * Turns an avatar reference into a Bitmap. load returns a cached bitmap at once; otherwise it runs
 * decode on a two-thread pool, caches any non-null result under the exact url string and posts it
 * to the main thread. decode picks the source from the form of the string. Bytes fetched over
 * HTTP, read from a file or opened through ContentResolver go through decodeSampled, while a
 * drawable name is drawn straight onto a new bitmap.
 */
package one.sozv.chatkit

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import androidx.core.content.ContextCompat
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import kotlin.math.max

/**
 * Загрузчик аватара AI-агента. Поддерживаются http(s)://, абсолютный путь к
 * файлу, прочие URI через ContentResolver и просто имя ресурса из
 * `res/drawable`.
 *
 * Внутри — `LruCache` (8 МиБ); повторных попыток при сетевом сбое нет.
 */
object SozvAgentAvatarLoader {
    private const val MAX_SIDE_PX = 512
    private const val TIMEOUT_MS = 8000
    private val cache =
        object : LruCache<String, Bitmap>(8 * 1024 * 1024) {
            override fun sizeOf(
                key: String,
                value: Bitmap,
            ): Int = value.byteCount
        }
    private val executor = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())

    /**
     * Reads the cache only and never starts a load.
     */
    fun cached(url: String): Bitmap? = cache.get(url)

    fun load(
        context: Context,
        url: String,
        onLoaded: (Bitmap?) -> Unit,
    ) {
        // On a hit the callback runs synchronously on the calling thread, before load returns;
        // only misses are delivered through the main-thread post.
        cache.get(url)?.let {
            onLoaded(it)
            return
        }
        val app = context.applicationContext
        executor.execute {
            // Any exception from decode becomes null, and null results are not cached, so a later
            // load of the same url tries again.
            val decoded = runCatching { decode(app, url) }.getOrNull()
            if (decoded != null) cache.put(url, decoded)
            main.post { onLoaded(decoded) }
        }
    }

    @Throws(IOException::class)
    internal fun decode(
        context: Context,
        url: String,
    ): Bitmap? {
        val lower = url.lowercase()
        val isRemote = lower.startsWith("http://") || lower.startsWith("https://")
        val bytes =
            when {
                isRemote ->
                    (URL(url).openConnection() as HttpURLConnection)
                        .run {
                            connectTimeout = TIMEOUT_MS
                            readTimeout = TIMEOUT_MS
                            try {
                                // Returning here makes decode return null; the finally block still
                                // disconnects.
                                if (responseCode !in 200..299) return null
                                inputStream.use { it.readBytes() }
                            } finally {
                                disconnect()
                            }
                        }
                // This test uses the original string; a missing path or a directory gives null.
                url.startsWith("/") -> File(url).takeIf { it.isFile }?.readBytes()
                lower.contains("://") -> context.contentResolver.openInputStream(Uri.parse(url))?.use { it.readBytes() }
                else -> {
                    // Имя ресурса из res/drawable.
                    val resId = context.resources.getIdentifier(url, "drawable", context.packageName)
                    if (resId == 0) {
                        return null
                    }
                    val drawable = ContextCompat.getDrawable(context, resId) ?: return null
                    // Each side is capped on its own: a 1024x256 drawable gets a 512x256 bitmap,
                    // and a drawable with no intrinsic size (-1) gets 512 on that side.
                    val width = drawable.intrinsicWidth.takeIf { it > 0 }?.coerceAtMost(MAX_SIDE_PX) ?: MAX_SIDE_PX
                    val height = drawable.intrinsicHeight.takeIf { it > 0 }?.coerceAtMost(MAX_SIDE_PX) ?: MAX_SIDE_PX
                    val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    drawable.setBounds(0, 0, width, height)
                    drawable.draw(Canvas(bmp))
                    return bmp
                }
            } ?: return null
        return decodeSampled(bytes)
    }

    /**
     * Декодирует с прореживанием (inSampleSize — степень двойки) относительно
     * [MAX_SIDE_PX]; null, если размеры изображения не прочитались.
     */
    internal fun decodeSampled(bytes: ByteArray): Bitmap? {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        if (options.outWidth <= 0 || options.outHeight <= 0) return null
        var sample = 1
        // The sample doubles while the halved long side still reaches 512. For 2000x1500,
        // 2000/2=1000 moves the sample to 2, then 2000/4=500 stops the loop, so decoding yields
        // about 1000x750.
        while (max(options.outWidth, options.outHeight) / (sample * 2) >= MAX_SIDE_PX) sample *= 2
        val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sample }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOptions)
    }
}
