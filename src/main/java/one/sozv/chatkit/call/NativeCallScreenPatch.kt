/*
 * Describes one partial change to the call screen of callId, which NativeCallScreenStore.update
 * merges into the snapshot: any field left null keeps the snapshot's current value.
 */
package one.sozv.chatkit.call

/**
 * A non-null participantSummaries list passes through uniqueLiveParticipants before it is stored.
 * If clearChat is true, the chat is dropped even when chat is also given, because clearChat is
 * checked first.
 */
data class NativeCallScreenPatch(
    val callId: String,
    val isIncoming: Boolean? = null,
    val isConnected: Boolean? = null,
    val audioSessionActive: Boolean? = null,
    val audioActivityLevel: Double? = null,
    val forceAudioVisualizer: Boolean? = null,
    val isMuted: Boolean? = null,
    val isSpeaker: Boolean? = null,
    val isVideo: Boolean? = null,
    val isLocalVideoEnabled: Boolean? = null,
    val hasRemoteVideo: Boolean? = null,
    val hasRemoteVideoFrames: Boolean? = null,
    val isUsingFrontCamera: Boolean? = null,
    val elapsedSeconds: Int? = null,
    val isPublicRoom: Boolean? = null,
    val isPublicRoomOrganizer: Boolean? = null,
    val shareUrl: String? = null,
    val participantSummaries: List<NativeRoomParticipantSummaryState>? = null,
    val chat: NativeCallChatContextState? = null,
    val clearChat: Boolean = false,
    val callMeta: NativeCallScreenMetaState? = null,
    val roomAdmissionPending: Boolean? = null,
)
