package one.sozv.chatkit

import kotlin.math.max
import kotlin.math.min

/**
 * Cálculo del ancho de una burbuja, sin dependencias de Android.
 *
 * - El hijo más ancho gobierna la burbuja.
 * - El tope [stretchLimit] acota solo a los que se estiran, nunca a los de ancho propio.
 */
internal object SozvBubbleWidth {

    /**
     * Resuelve el ancho exterior de una burbuja.
     *
     * @param stretchWidths anchos exteriores que se permiten expandir hasta [stretchLimit].
     * @param ownWidths anchos exteriores del resto de los hijos.
     * @param horizontalPadding padding horizontal total de la burbuja.
     * @param limit tope duro del ancho.
     * @param stretchLimit tope para los que se estiran.
     */
    fun resolve(
        stretchWidths: IntArray,
        ownWidths: IntArray,
        horizontalPadding: Int,
        limit: Int,
        stretchLimit: Int = Integer.MAX_VALUE,
    ): Int {
        // Nunca menos que el padding.
        val floor = horizontalPadding
        // The stretch cap includes padding. For max stretch 150, padding 24 and stretchLimit 160,
        // this gives 160.
        val stretched = min(stretchLimit, (stretchWidths.maxOrNull() ?: 0) + horizontalPadding)
        val own = (ownWidths.maxOrNull() ?: 0) + horizontalPadding
        // Empty arrays give just the padding. limit overrides even that floor, and a negative
        // limit yields 0.
        return min(limit, max(floor, max(stretched, own))).coerceAtLeast(0)
    }
}
