/*
 * Holds one call transfer's details as plain values; isRinging is the only derived property.
 */
package one.sozv.chatkit.call

/** State of a call transfer. */
data class SozvDeskTransferState(
    val id: String,
    val status: String,
    val pull: Boolean,
    val targetId: String?,
    val targetKind: String?,
    val targetLabel: String,
    val fromChannel: String?,
    val timeoutMs: Long?,
) {
    /**
     * Requires the exact lowercase "ringing"; every other status reads false.
     */
    val isRinging: Boolean get() = status == "ringing"
}
