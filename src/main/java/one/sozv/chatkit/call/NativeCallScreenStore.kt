package one.sozv.chatkit.call

import java.util.concurrent.CopyOnWriteArraySet

/**
 * The full call screen's state, used from the main thread. [current] is the shown call with the
 * room moderation applied; a connected call replaced by another stays as [heldSnapshot] until it
 * is hidden or shown again. Listeners hear every change, null once the screen is cleared.
 */
object NativeCallScreenStore {
    @Volatile private var shown: NativeCallScreenSnapshot? = null
    @Volatile private var held: NativeCallScreenSnapshot? = null
    @Volatile private var published: NativeCallScreenSnapshot? = null
    private val listeners = CopyOnWriteArraySet<(NativeCallScreenSnapshot?) -> Unit>()

    fun current(): NativeCallScreenSnapshot? = published

    fun heldSnapshot(): NativeCallScreenSnapshot? = held

    fun addListener(listener: (NativeCallScreenSnapshot?) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (NativeCallScreenSnapshot?) -> Unit) {
        listeners.remove(listener)
    }

    fun show(snapshot: NativeCallScreenSnapshot) {
        val previous = shown
        if (previous != null && previous.callId != snapshot.callId && previous.isConnected) held = previous
        if (held?.callId == snapshot.callId) held = null
        shown = snapshot
        publish()
    }

    fun hide(callId: String) {
        if (held?.callId == callId) held = null
        if (shown?.callId != callId) return
        shown = null
        publish()
    }

    /** Shows [snapshot] again unless another call is ringing; true when it is now current. */
    fun restore(snapshot: NativeCallScreenSnapshot): Boolean {
        val ringing = shown?.takeIf { it.isIncoming && it.callId != snapshot.callId }
        if (ringing == null) show(snapshot)
        return ringing == null
    }

    /** Applies [transform] to the shown or the held snapshot of [callId]. */
    fun updateCallExtras(callId: String, transform: (NativeCallScreenSnapshot) -> NativeCallScreenSnapshot) {
        val active = shown
        if (active?.callId == callId) {
            shown = transform(active)
            publish()
        } else {
            held?.takeIf { it.callId == callId }?.let { held = transform(it) }
        }
    }

    /** The runtime's change of [NativeCallScreenPatch.callId]; the extras stay as they are. */
    fun update(patch: NativeCallScreenPatch) = updateCallExtras(patch.callId) { s ->
        s.copy(
            isIncoming = patch.isIncoming ?: s.isIncoming,
            isConnected = patch.isConnected ?: s.isConnected,
            audioSessionActive = patch.audioSessionActive ?: s.audioSessionActive,
            audioActivityLevel = patch.audioActivityLevel ?: s.audioActivityLevel,
            forceAudioVisualizer = patch.forceAudioVisualizer ?: s.forceAudioVisualizer,
            isMuted = patch.isMuted ?: s.isMuted,
            isSpeaker = patch.isSpeaker ?: s.isSpeaker,
            isVideo = patch.isVideo ?: s.isVideo,
            isLocalVideoEnabled = patch.isLocalVideoEnabled ?: s.isLocalVideoEnabled,
            hasRemoteVideo = patch.hasRemoteVideo ?: s.hasRemoteVideo,
            hasRemoteVideoFrames = patch.hasRemoteVideoFrames ?: s.hasRemoteVideoFrames,
            isUsingFrontCamera = patch.isUsingFrontCamera ?: s.isUsingFrontCamera,
            elapsedSeconds = patch.elapsedSeconds ?: s.elapsedSeconds,
            isPublicRoom = patch.isPublicRoom ?: s.isPublicRoom,
            isPublicRoomOrganizer = patch.isPublicRoomOrganizer ?: s.isPublicRoomOrganizer,
            shareUrl = patch.shareUrl ?: s.shareUrl,
            participantSummaries = patch.participantSummaries?.uniqueLiveParticipants() ?: s.participantSummaries,
            chat = if (patch.clearChat) null else patch.chat ?: s.chat,
            callMeta = patch.callMeta ?: s.callMeta,
            roomAdmissionPending = patch.roomAdmissionPending ?: s.roomAdmissionPending,
        )
    }

    /** "accept" switches a ringing card to its accepted, not yet connected layout. */
    fun applyAction(callId: String, action: String) {
        if (action == "accept") updateCallExtras(callId) { it.copy(isIncoming = false) }
    }

    /** Publishes the shown call again after its room moderation changed. */
    fun refreshModeration(callId: String) {
        if (shown?.callId == callId) publish()
    }

    private fun publish() {
        val next = shown?.let(NativeRoomModerationStore::apply)
        published = next
        listeners.forEach { listener -> runCatching { listener(next) } }
    }
}

fun List<NativeRoomParticipantSummaryState>.uniqueLiveParticipants(): List<NativeRoomParticipantSummaryState> {
    val excluded = setOf("left", "closed", "ended")
    val byId = LinkedHashMap<String, NativeRoomParticipantSummaryState>()
    for (summary in this) {
        // A null state is kept, and the match ignores case and surrounding spaces.
        if (summary.connectionState.orEmpty().trim().lowercase() in excluded) continue
        // A null or non-positive userId falls back to peerId, and the prefixes keep the two kinds
        // of key apart.
        val participantId = summary.userId?.takeIf { it > 0L }?.let { "u:$it" } ?: "p:${summary.peerId}"
        val previous = byId[participantId]
        val nextConnected = summary.connectionState.orEmpty().lowercase() == "connected"
        val previousConnected = previous?.connectionState.orEmpty().lowercase() == "connected"
        // A connected entry is not replaced by a later non-connected one; otherwise the later entry wins and moves to the end.
        if (previous == null || nextConnected || !previousConnected) {
            // LinkedHashMap keeps an existing key's position on put, so removing it first is what
            // moves the entry last.
            byId.remove(participantId)
            byId[participantId] = summary
        }
    }
    return byId.values.toList()
}
