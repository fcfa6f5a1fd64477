/*
 * Pairs mic permission with audio state; any audioState except unavailable counts as available.
 */
package one.sozv.chatkit.call

data class SozvLocalMediaState(
    val micPermission: String,
    val audioState: String,
    val reason: String? = null,
) {
    val micAvailable: Boolean get() = audioState != "unavailable"
}
