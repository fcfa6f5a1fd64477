/*
 * Turns ':id:' shortcodes for the bundled ids into image drawables loaded from app assets, both
 * for whole emoji-only messages and inline inside a TextView. drawable() tries an animated decode
 * on API 28+ and falls back to a static WEBP. decorate() swaps each known shortcode for an
 * ImageSpan and hands the animated drawables to bindAnimation, which routes their frame callbacks
 * to the view. Asset bytes are read once per file name and cached for the life of the process.
 */
package one.sozv.chatkit

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.SystemClock
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import android.util.Log
import android.widget.TextView
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.WeakHashMap
import kotlin.math.roundToInt

// Custom image emoji written as ":id:" shortcodes. Animated WEBP is decoded with
// ImageDecoder + AnimatedImageDrawable on API 28+; below that the static frame is used.
internal object SozvCustomEmoji {
    private const val TAG = "SozvCustomEmoji"
    private const val ASSET_DIR = "sozv-emoji"

    val ids = listOf("wall")
    val codes: List<String> = ids.map { code(it) }

    fun code(id: String): String = ":$id:"
    /**
     * The value is trimmed before matching, so ' :wall: ' counts as a code.
     */
    fun isCode(value: String): Boolean = codes.contains(value.trim())

    private val codeRegex = Regex(":([a-z0-9_]+):")

    // Full row of 1-3 custom codes -> ids, or null when this is not an
    // emoji-only message.
    private val onlyCodesRegex = Regex("^(?:\\s*:[a-z0-9_]+:)+\\s*$")
    /**
     * ':wall: :wall:' gives [wall, wall]; four codes, or any unknown id such as ':wall::foo:',
     * gives null.
     */
    fun emojiOnlyIds(text: String): List<String>? {
        if (text.isBlank() || !onlyCodesRegex.matches(text)) return null
        val found = codeRegex.findAll(text).map { it.groupValues[1] }.toList()
        return found.takeIf { it.size in 1..3 && it.all { id -> id in ids } }
    }

    fun drawable(context: Context, id: String, sizePx: Int): Drawable? {
        // Unknown ids and non-positive sizes yield no drawable, which makes decorate skip that
        // occurrence.
        if (id !in ids || sizePx <= 0) return null
        val drawable = if (Build.VERSION.SDK_INT >= 28) {
            animatedDrawable(context, id, sizePx) ?: staticDrawable(context, id)
        } else {
            staticDrawable(context, id)
        }
        // ImageSpan sizes and draws by the drawable's bounds, so both the animated and the static
        // result get a square of sizePx.
        drawable?.setBounds(0, 0, sizePx, sizePx)
        return drawable
    }

    // Replaces known shortcodes in the view's text with image spans.
    fun decorate(view: TextView) {
        val source = view.text ?: return
        if (':' !in source) return
        // Shortcodes whose id is not bundled stay as plain text.
        val occurrences = codeRegex.findAll(source).filter { it.groupValues[1] in ids }.toList()
        if (occurrences.isEmpty()) return

        // With 40 px text the inline emoji is 54 px square.
        val px = (view.textSize * INLINE_SCALE).roundToInt()
        val spannable = SpannableStringBuilder(source)
        val animatables = ArrayList<Drawable>()
        occurrences.forEach { occurrence ->
            val drawable = drawable(view.context, occurrence.groupValues[1], px) ?: return@forEach
            // ALIGN_CENTER exists only from API 29; older versions align to the baseline.
            val align = if (Build.VERSION.SDK_INT >= 29) {
                DynamicDrawableSpan.ALIGN_CENTER
            } else {
                DynamicDrawableSpan.ALIGN_BASELINE
            }
            spannable.setSpan(
                ImageSpan(drawable, align),
                occurrence.range.first,
                occurrence.range.last + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            if (Build.VERSION.SDK_INT >= 28 && drawable is AnimatedImageDrawable) {
                animatables.add(drawable)
            }
        }
        // Nothing replaced: leave the view's original text untouched.
        if (spannable.getSpans(0, spannable.length, ImageSpan::class.java).isEmpty()) return
        view.setText(spannable, TextView.BufferType.SPANNABLE)
        bindAnimation(view, animatables)
    }

    private fun bindAnimation(view: TextView, drawables: List<Drawable>) {
        if (drawables.isEmpty()) return
        val ref = WeakReference(view)
        val callback = object : Drawable.Callback {
            override fun invalidateDrawable(who: Drawable) { ref.get()?.invalidate() }
            override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) {
                // Drawables pass an absolute uptime, which is turned into a delay from now for
                // postDelayed.
                ref.get()?.postDelayed(what, `when` - SystemClock.uptimeMillis())
            }
            override fun unscheduleDrawable(who: Drawable, what: Runnable) {
                ref.get()?.removeCallbacks(what)
            }
        }

        // A drawable holds its callback only weakly, so every callback bound to a
        // view is kept strongly in a per-view list for as long as the view lives.
        // Append, don't overwrite, so earlier bindings keep animating.
        val anchors = callbacks.getOrPut(view) { ArrayList() }
        anchors.add(callback)
        drawables.forEach { drawable ->
            drawable.callback = callback
            if (Build.VERSION.SDK_INT >= 28) {
                (drawable as? AnimatedImageDrawable)?.start()
            }
        }
    }

    // Every callback bound to a view (see bindAnimation), keyed weakly by the view.
    private val callbacks = WeakHashMap<TextView, MutableList<Drawable.Callback>>()

    private fun animatedDrawable(context: Context, id: String, sizePx: Int): Drawable? {
        if (Build.VERSION.SDK_INT < 28) return null
        val bytes = assetBytes(context, "sozv-$id.webp") ?: return null
        return try {
            val source = ImageDecoder.createSource(ByteBuffer.wrap(bytes).asReadOnlyBuffer())
            ImageDecoder.decodeDrawable(source) { decoder, info, _ ->
                val target = sizePx.coerceAtMost(maxOf(info.size.width, info.size.height))
                decoder.setTargetSize(target, target)
            }.also {
                if (it is AnimatedImageDrawable) {
                    // Loops forever instead of using the file's own repeat count.
                    it.repeatCount = AnimatedImageDrawable.REPEAT_INFINITE
                    it.start()
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "animated decode failed id=$id", t)
            null
        }
    }

    private fun staticDrawable(context: Context, id: String): Drawable? {
        val bytes = assetBytes(context, "sozv-$id-static.webp") ?: return null
        // Undecodable bytes give null rather than an empty drawable.
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        return BitmapDrawable(context.resources, bitmap)
    }

    private val assetBytes = HashMap<String, ByteArray>()

    @Synchronized
    private fun assetBytes(context: Context, name: String): ByteArray? {
        assetBytes[name]?.let { return it }
        // Only successful reads are cached, so a missing asset is retried and logged on every
        // call.
        return runCatching {
            context.assets.open("$ASSET_DIR/$name").use { it.readBytes() }
        }.getOrElse {
            Log.w(TAG, "asset missing $name", it)
            null
        }.also { it?.let { bytes -> assetBytes[name] = bytes } }
    }

    // Inline emoji size relative to the text size.
    const val INLINE_SCALE = 1.35f
}
