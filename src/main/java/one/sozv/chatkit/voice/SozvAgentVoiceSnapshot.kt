package one.sozv.chatkit.voice

/** Read-only view of the voice session state. */
class SozvAgentVoiceSnapshot(
    val state: SozvAgentVoiceState,
    val isHearing: Boolean,
    val isExchanged: Boolean,
    val isAgentReady: Boolean,
    val isConnecting: Boolean,
    val isMuted: Boolean,
    val failureReason: String?,
    val userLine: String?,
    val isUserLineLive: Boolean,
    val answer: String?,
    val filler: String?,
    val hasSnippet: Boolean,
    val agentName: String,
    val accentColor: Int,
    val avatarUrl: String?,
    val locale: String?,
    val roomToken: String?,
    val isCollapsed: Boolean,
)
