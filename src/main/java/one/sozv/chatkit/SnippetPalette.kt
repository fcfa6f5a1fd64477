/*
 * Holds the ARGB colors used to draw snippets, built by the companion's of(isDark) factory. The
 * dark set is mostly white at reduced alpha, and the light set uses opaque colors or a gray-blue
 * base at low alpha. tone() picks a status color by the stored isDark flag and falls back to
 * secondary for MUTED.
 */
package one.sozv.chatkit

import android.graphics.Color
import androidx.core.graphics.ColorUtils

/**
 * Палитра SOZV для рисования сниппетов:
 * тёмная тема — полупрозрачные белые подложки + яркие акценты статуса; светлая — окрашенные пастели.
 */
internal data class SnippetPalette(
    val isDark: Boolean,
    val cardFill: Int,
    val cardStroke: Int,
    val primary: Int,
    val secondary: Int,
    val chipFill: Int,
    val chipFillStrong: Int,
    val buttonFill: Int,
    val buttonStroke: Int,
    val divider: Int,
    val mapFill: Int,
    val mapRoad: Int,
    val sheetFill: Int,
    val groupFill: Int
) {

    /** Цвет статуса тона. */
    fun tone(tone: SozvSnippet.Tone): Int = when (tone) {
        // Status colors depend only on isDark, not on the other fields, so a hand-built palette
        // whose flag disagrees with its fields still gets that flag's status colors.
        SozvSnippet.Tone.OK -> if (isDark) 0xFF5BE39A.toInt() else 0xFF1F9D57.toInt()
        SozvSnippet.Tone.WARN -> if (isDark) 0xFFF5B544.toInt() else 0xFFB7791F.toInt()
        SozvSnippet.Tone.BAD -> if (isDark) 0xFFFF7B78.toInt() else 0xFFD2485B.toInt()
        // MUTED follows secondary's alpha, e.g. 166 of 255 in the dark set.
        SozvSnippet.Tone.MUTED -> secondary
    }

    companion object {
        /**
         * setAlphaComponent keeps the RGB and replaces only the alpha byte with a 0–255 value, so
         * 245 leaves the card nearly opaque while 20 gives white at about 8% coverage.
         */
        fun of(isDark: Boolean): SnippetPalette = if (isDark) {
            SnippetPalette(
                isDark = true,
                cardFill = ColorUtils.setAlphaComponent(0xFF2C2A3A.toInt(), 245),
                cardStroke = ColorUtils.setAlphaComponent(Color.WHITE, 23),
                primary = Color.WHITE,
                secondary = ColorUtils.setAlphaComponent(Color.WHITE, 166), // 0.65
                chipFill = ColorUtils.setAlphaComponent(Color.WHITE, 20),
                chipFillStrong = ColorUtils.setAlphaComponent(Color.WHITE, 36),
                buttonFill = ColorUtils.setAlphaComponent(Color.WHITE, 23),
                buttonStroke = ColorUtils.setAlphaComponent(Color.WHITE, 31),
                divider = ColorUtils.setAlphaComponent(Color.WHITE, 20),
                mapFill = 0xFF1B2026.toInt(),
                mapRoad = 0xFF2C333D.toInt(),
                sheetFill = 0xFF1C1B26.toInt(),
                groupFill = ColorUtils.setAlphaComponent(Color.WHITE, 18)
            )
        } else {
            // Here only the strokes, chips and divider take alpha from the gray-blue base, and
            // every other field is opaque.
            SnippetPalette(
                isDark = false,
                cardFill = Color.WHITE,
                cardStroke = ColorUtils.setAlphaComponent(0xFF8B98AA.toInt(), 46),
                primary = 0xFF182033.toInt(),
                secondary = 0xFF637086.toInt(),
                chipFill = ColorUtils.setAlphaComponent(0xFF8B98AA.toInt(), 34),
                chipFillStrong = ColorUtils.setAlphaComponent(0xFF8B98AA.toInt(), 70),
                buttonFill = 0xFFEEF3FA.toInt(),
                buttonStroke = ColorUtils.setAlphaComponent(0xFF8B98AA.toInt(), 46),
                divider = ColorUtils.setAlphaComponent(0xFF8B98AA.toInt(), 40),
                mapFill = 0xFFE6ECF3.toInt(),
                mapRoad = 0xFFD2DAE5.toInt(),
                sheetFill = 0xFFF4F7FC.toInt(),
                groupFill = Color.WHITE
            )
        }
    }
}
