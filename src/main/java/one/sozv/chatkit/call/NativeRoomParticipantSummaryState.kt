/*
 * Per-participant call state: identity, display fields and media flags, mostly nullable, with
 * userId and hasVideoFrames defaulting to null and the moderation and hand flags to false.
 */
package one.sozv.chatkit.call

data class NativeRoomParticipantSummaryState(
    val peerId: String,
    val displayName: String,
    val avatarUrl: String?,
    val isOwner: Boolean?,
    val isKnown: Boolean?,
    val connectionState: String?,
    val hasVideo: Boolean?,
    val isPrimary: Boolean?,
    val audioLevel: Double?,
    val userId: Long? = null,
    val hasVideoFrames: Boolean? = null,
    val moderationMuted: Boolean = false,
    val handRaised: Boolean = false
)
