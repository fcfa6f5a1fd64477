package one.sozv.chatkit.call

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
