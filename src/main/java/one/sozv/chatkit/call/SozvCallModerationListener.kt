package one.sozv.chatkit.call

/** Receives the moderation state as JSON. */
interface SozvCallModerationListener {
    /**
     * State arrives as a raw JSON string, and parsing is left to the receiver.
     */
    fun onModerationState(stateJson: String)
}
