package one.sozv.chatkit

/**
 * 진행 중인 통화 상태.
 */
data class SozvOngoingCall(
    val callId: String,
    val callerName: String,
    val isIncoming: Boolean,
    val isConnected: Boolean,
    val elapsedSeconds: Int,
    val isMuted: Boolean,
    val isVideoEnabled: Boolean = false,
    val callerAvatarUrl: String? = null,
    val roomCode: String? = null,
    val isSpeakerOn: Boolean = false,
    /** 보류 중인 통화. 없으면 null. */
    val heldCall: SozvHeldCall? = null,
    /** 상대 카메라 영상이 들어오는 상태. */
    val hasRemoteVideo: Boolean = false,
    /** AI 분석 실행 중 여부. */
    val aiAnalysis: Boolean = false,
    /** 에이전트 전사 사용 가능 여부. */
    val agentTranscript: Boolean = false
)
