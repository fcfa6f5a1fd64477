/*
 * Holds the integer shape constants; fromName trims and lowercases its input, maps five
 * rounded-square spellings to ROUNDED_SQUARE, and maps anything else, null included, to CIRCLE.
 */
package one.sozv.chatkit

object SozvAgentMascotShape {
    const val CIRCLE = 0
    const val ROUNDED_SQUARE = 1

    @JvmStatic
    fun fromName(name: String?): Int {
        return when (name?.trim()?.lowercase()) {
            "square", "roundedsquare", "rounded-square", "rounded", "rounded_square" -> ROUNDED_SQUARE
            else -> CIRCLE
        }
    }
}
