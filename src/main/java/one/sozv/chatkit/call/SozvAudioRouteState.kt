package one.sozv.chatkit.call

/**
 * Immutable per-call audio-route state.
 *
 * [callId] ties the snapshot to one call; the [current] route is the single
 * source of truth for "who pulls the audio"; [available] is the enumerated,
 * id-stable route list the picker selects from by round-tripping an id.
 */
data class SozvAudioRouteState(
    val callId: String,
    val current: SozvAudioRoute?,
    val available: List<SozvAudioRoute>,
) {
    /**
     * A picker is required only when a real choice exists: at least one
     * external route is enumerated (car/BT/wired). A bare earpiece+speaker
     * pair has no external target, so the speaker button stays a plain toggle.
     */
    val needsChooser: Boolean get() = available.any { it.isExternal }

    /** "Is the speaker the active route" — drives the in-call speaker button. */
    val isSpeaker: Boolean get() = current?.kind == SozvAudioRouteKind.SPEAKER
}
