/*
 * Immutable snapshot of a group call room: its flags, optional order and own id, and the
 * participant list.
 */
package one.sozv.chatkit.call

data class SozvGroupStateSnapshot(
    val roomToken: String,
    val active: Boolean,
    val orderId: String?,
    val me: String?,
    val participants: List<Participant>,
    val consulting: Boolean
) {
    /**
     * One participant, with kind and status kept as plain strings.
     */
    data class Participant(
        val peer: String,
        val externalUserId: String,
        val displayName: String?,
        val kind: String?,
        val status: String,
        val organizer: Boolean,
        val hold: Boolean
    )
}
