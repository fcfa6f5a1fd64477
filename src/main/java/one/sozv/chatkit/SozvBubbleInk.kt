package one.sozv.chatkit

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Tintas legibles sobre el relleno de una burbuja, con las fórmulas de luminancia relativa y
 * contraste de WCAG.
 */
internal object SozvBubbleInk {

    /**
     * Both inks are fully opaque.
     */
    const val LIGHT = 0xFFFFFFFF.toInt()
    const val DARK = 0xFF111111.toInt()

    /** Umbral AA texto. */
    const val MIN_CONTRAST = 4.5

    /** Alpha (80 %) del meta de la burbuja propia. */
    const val OWN_META_ALPHA = 204

    /** Color de las líneas secundarias del peer en tema oscuro. */
    const val PEER_DARK_SECONDARY = 0xFFE3DCF7.toInt()

    /** Alpha de las líneas secundarias fuera del tema oscuro. */
    const val SECONDARY_ALPHA = 0xBE

    /**
     * Keeps RGB and replaces alpha, clamped to 0..255, so 300 becomes 255.
     */
    fun withAlpha(color: Int, alpha: Int): Int =
        (color and 0xFF_FF_FF) or (alpha.coerceIn(0, 255) shl 24)

    /** Color de una línea secundaria de la burbuja. */
    fun secondaryLine(isOwn: Boolean, isDark: Boolean, text: Int, accented: Boolean): Int =
        when {
            // Own accented bubbles use text at 80 %, while dark-theme peers use a fixed colour
            // whatever text is.
            isOwn && accented -> withAlpha(text, OWN_META_ALPHA)
            isDark -> PEER_DARK_SECONDARY
            else -> withAlpha(text, SECONDARY_ALPHA)
        }

    /**
     * Compone `text` sobre `fill` según su alpha; el resultado es opaco.
     */
    fun composite(text: Int, fill: Int): Int {
        // White at alpha 0x80 over black gives about 0.502 × 255 = 128 per channel.
        val alpha = ((text ushr 24) and 0xFF) / 255.0
        fun mix(shift: Int): Int =
            (alpha * ((text ushr shift) and 0xFF) + (1 - alpha) * ((fill ushr shift) and 0xFF))
                .roundToInt().coerceIn(0, 255)
        // The fill's own alpha is ignored, and the result alpha is always 0xFF.
        return 0xFF000000.toInt() or (mix(16) shl 16) or (mix(8) shl 8) or mix(0)
    }

    /**
     * Contraste de `text`, ya compuesto sobre `fill`, contra `fill`.
     */
    fun contrastOn(text: Int, fill: Int): Double =
        contrast(composite(text, fill), fill)

    /** Texto claro u oscuro: el que más contrasta con el relleno. */
    fun onBubble(fill: Int): Int = if (contrast(DARK, fill) > contrast(LIGHT, fill)) DARK else LIGHT

    /** Meta de la burbuja propia: el texto con [OWN_META_ALPHA]. */
    fun ownMeta(text: Int): Int = withAlpha(text, OWN_META_ALPHA)

    /** Brillo relativo WCAG sRGB → lineal → luma (coeficientes estándar). */
    fun luminance(color: Int): Double {
        fun ch(shift: Int): Double {
            val v = ((color ushr shift) and 0xFF) / 255.0
            // Standard sRGB linearisation, with a linear segment at or below 0.04045.
            return if (v <= 0.04045) v / 12.92 else ((v + 0.055) / 1.055).pow(2.4)
        }
        // Alpha is ignored, so white gives 1.0 and black gives 0.0.
        return 0.2126 * ch(16) + 0.7152 * ch(8) + 0.0722 * ch(0)
    }

    /** Contraste WCAG (1..21). */
    fun contrast(a: Int, b: Int): Double {
        val la = luminance(a)
        val lb = luminance(b)
        val hi = max(la, lb)
        val lo = min(la, lb)
        // The 0.05 offsets bound the result to 1..21, so white on black gives 21 and a colour on
        // itself gives 1.
        return (hi + 0.05) / (lo + 0.05)
    }
}
