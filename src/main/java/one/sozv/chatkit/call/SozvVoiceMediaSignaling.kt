package one.sozv.chatkit.call

/**
 * Link between the chat UI and the live call media, covering the early-offer and
 * warm-media hand-off.
 */
internal interface SozvVoiceMediaSignaling {
    /** Whether an early offer should be created ahead of the call. */
    val wantsEarlyOffer: Boolean

    /** Whether opening the microphone is deferred. */
    val captureDeferred: Boolean

    /** Hand over the early offer; [onDelivered] runs once it has been delivered. */
    fun provideEarlyOffer(description: SozvSessionDescription, onDelivered: () -> Unit)

    /** Take the warm media, waiting up to [waitMs]; null when none is available. */
    fun takeWarmMedia(waitMs: Long): SozvWarmMedia?

    /** Log a call media milestone. */
    fun mediaMark(name: String, detail: String? = null)
}
