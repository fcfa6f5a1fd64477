package one.sozv.chatkit.call

/**
 * A call participant.
 */
data class SozvCallParticipant(
    val peerId: String,
    val userId: String? = null,
    val displayName: String? = null,
    val avatarUrl: String? = null,
    val isOwner: Boolean = false,
    val role: String? = null,
    val isKnown: Boolean? = null,
    val connectionState: String? = null,
)
