package one.sozv.chatkit.voice

/** Voice session states with their wire names. */
enum class SozvAgentVoiceState(val wire: String) {
    /**
     * Renaming a constant must keep its wire string unchanged.
     */
    LISTENING("listening"),
    THINKING("thinking"),
    SPEAKING("speaking"),
    MUTED("muted"),
    RECONNECTING("reconnecting"),
    FAILED("failed"),
    ENDED("ended"),
}
