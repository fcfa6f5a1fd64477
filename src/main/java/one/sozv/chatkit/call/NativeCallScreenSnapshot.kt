package one.sozv.chatkit.call

/**
 * Everything the full call screen shows for one call. The positional fields follow
 * [NativeCallScreenPatch]; the defaulted ones are the extras a patch does not carry.
 */
data class NativeCallScreenSnapshot(
    val callId: String,
    val callerName: String,
    val callerAvatarUrl: String?,
    val isIncoming: Boolean,
    val isConnected: Boolean,
    val audioSessionActive: Boolean,
    val audioActivityLevel: Double,
    val forceAudioVisualizer: Boolean,
    val isMuted: Boolean,
    val isSpeaker: Boolean,
    val isVideo: Boolean,
    val isLocalVideoEnabled: Boolean,
    val hasRemoteVideo: Boolean,
    val hasRemoteVideoFrames: Boolean,
    val isUsingFrontCamera: Boolean,
    val elapsedSeconds: Int,
    val isPublicRoom: Boolean,
    val isPublicRoomOrganizer: Boolean,
    val shareUrl: String?,
    val participantSummaries: List<NativeRoomParticipantSummaryState>,
    val chat: NativeCallChatContextState?,
    val callMeta: NativeCallScreenMetaState?,
    val presentation: SozvCallPresentation = SozvCallPresentation(),
    /** The remote side put this call on hold. */
    val held: Boolean = false,
    val heldCall: NativeHeldCallState? = null,
    val unanswered: NativeCallUnansweredState? = null,
    val secondIncoming: NativeSecondIncomingState? = null,
    val micIssue: SozvMicIssue? = null,
    val peerMicUnavailable: Boolean = false,
    val roomAdmissionPending: Boolean = false,
)

/** The chat behind a call: the room's code and the ids a merge invites with. */
data class NativeCallChatContextState(
    val roomCode: String? = null,
    val contactUserId: Long? = null,
    val contactName: String? = null,
    val apiBaseUrl: String? = null,
    val currentUserId: Long? = null,
)

/** The note shown when a call went unanswered; the action shows while [actionTitle] is set. */
data class NativeCallUnansweredState(
    val text: String,
    val actionTitle: String?,
    val actionIcon: String?,
)

/** A second incoming call offered as a sheet over the active call. */
data class NativeSecondIncomingState(
    val callId: String,
    val name: String,
    val avatarUrl: String?,
    val isVideo: Boolean,
)
