/*
 * Holds fixed color ints, parsed once on first use of the object, for hold, merge, decline and
 * option-sheet styling. Eight-digit entries follow Color.parseColor's #AARRGGBB form.
 */
package one.sozv.chatkit.call

import android.graphics.Color

internal object HoldPalette {
    val heldTint = Color.parseColor("#FFD27A")
    val heldTintBg = Color.parseColor("#2EFFD27A")
    val pillBg = Color.parseColor("#1FFFFFFF")
    val pillStroke = Color.parseColor("#33FFFFFF")

    val merge = Color.parseColor("#2FA36B")
    val decline = Color.parseColor("#E5484D")

    val sheetBg = Color.parseColor("#1C2333")
    val optionBg = Color.parseColor("#2C3449")
    val optionIconBg = Color.parseColor("#335990F5")
    val optionIcon = Color.parseColor("#9DB9FF")
    val secondary = Color.parseColor("#B3FFFFFF")
    val scrim = Color.parseColor("#8C000000")
}
