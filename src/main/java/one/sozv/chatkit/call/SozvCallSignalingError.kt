/*
 * Describes a signaling failure; errors count as non-fatal unless fatal is set.
 */
package one.sozv.chatkit.call

data class SozvCallSignalingError(
    val code: String,
    val message: String? = null,
    val fatal: Boolean = false,
    val cause: Throwable? = null,
)
