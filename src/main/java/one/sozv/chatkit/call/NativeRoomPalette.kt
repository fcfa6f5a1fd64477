/*
 * Supplies fixed tile and wave colors chosen by index with wrap-around, plus a speaking-level
 * constant.
 */
package one.sozv.chatkit.call

import android.graphics.Color

object NativeRoomPalette {
    private val tiles = intArrayOf(
        Color.parseColor("#2F7AD8"),
        Color.parseColor("#8A5CC7"),
        Color.parseColor("#2E6B72"),
        Color.parseColor("#B4567F")
    )

    private val wave = intArrayOf(
        Color.parseColor("#D8E46A"),
        Color.parseColor("#7FD4FF"),
        Color.parseColor("#F0A6FF"),
        Color.parseColor("#FFB27A")
    )

    const val SPEAKING_LEVEL = 0.30

    /**
     * Negative indexes clamp to 0, and index 5 picks the second tile because 5 % 4 = 1.
     */
    fun tile(index: Int): Int = tiles[index.coerceAtLeast(0) % tiles.size]

    fun wave(index: Int): Int = wave[index.coerceAtLeast(0) % wave.size]
}
