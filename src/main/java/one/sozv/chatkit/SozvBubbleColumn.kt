package one.sozv.chatkit

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import kotlin.math.min

/**
 * Columna vertical de una burbuja que se mide al ancho de su hijo más ancho. Los hijos MATCH_PARENT
 * se estiran solo hasta [maxStretchWidth]; el resto, hasta el ancho disponible.
 */
internal class SozvBubbleColumn(context: Context) : LinearLayout(context) {

    /** Tope del ancho de la burbuja (con padding) para los hijos MATCH_PARENT. */
    var maxStretchWidth: Int = Int.MAX_VALUE
        set(value) {
            // Only a real change starts a new layout pass.
            if (field != value) { field = value; requestLayout() }
        }

    init {
        orientation = VERTICAL
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        // A width given exactly by the parent is kept as is, and maxStretchWidth has no effect.
        if (widthMode == MeasureSpec.EXACTLY) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        // Ancho disponible; sin especificar se usa el máximo que admite un MeasureSpec.
        val available = if (widthMode == MeasureSpec.UNSPECIFIED) 0x1FFFFFFF
        else MeasureSpec.getSize(widthMeasureSpec)
        // With available 300, padding 24 and maxStretchWidth 200, feather is 276 and stretch is
        // 176.
        val hPad = paddingLeft + paddingRight
        // Ancho útil para los hijos que no son MATCH_PARENT.
        val feather = (available - hPad).coerceAtLeast(0)
        // Ancho útil para los hijos MATCH_PARENT, acotado por maxStretchWidth.
        val stretch = (min(available, maxStretchWidth) - hPad).coerceAtLeast(0)
        val stretched = mutableListOf<Int>()   // anchos exteriores de los hijos MATCH_PARENT
        val own = mutableListOf<Int>()         // anchos exteriores del resto
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // GONE children take no width.
            if (child.visibility == View.GONE) continue
            val lp = child.layoutParams as LayoutParams
            val hMargin = lp.leftMargin + lp.rightMargin
            val cw = when {
                // A fixed width is measured exactly even when it exceeds the space; resolve caps
                // the bubble later.
                lp.width >= 0 -> MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                lp.width == LayoutParams.MATCH_PARENT -> MeasureSpec.makeMeasureSpec((stretch - hMargin).coerceAtLeast(0), MeasureSpec.AT_MOST)
                else -> MeasureSpec.makeMeasureSpec((feather - hMargin).coerceAtLeast(0), MeasureSpec.AT_MOST)
            }
            // Height is left unbounded here, because super.onMeasure measures again with the final
            // width.
            child.measure(cw, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            // Se agrupa por el ancho declarado, no por el medido.
            val childWidth = child.measuredWidth + hMargin
            if (lp.width == LayoutParams.MATCH_PARENT) stretched += childWidth else own += childWidth
        }
        // available is the hard cap, so the bubble never exceeds the parent's limit.
        val width = SozvBubbleWidth.resolve(stretched.toIntArray(), own.toIntArray(), hPad, available, maxStretchWidth)
        // The resolved width is forced EXACTLY so MATCH_PARENT children fill the chosen bubble
        // width.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec)
    }
}
