package one.sozv.chatkit.voice

/**
 * Display data for the voice strip.
 */
public data class SozvAgentVoiceStripInfo(
    public val name: String,
    public val word: String,
    public val alert: Boolean,
    public val line: String?,
    public val accent: Int,
    public val phase: SozvAgentVoiceMachine.Phase,
    public val avatarUrl: String?,
    public val muted: Boolean,
    public val locale: String?,
)
