package one.sozv.chatkit.call

/**
 * Pairs a peer id with a display name and a colour int.
 */
data class NativeRoomPerson(
    val peerId: String?,
    val name: String,
    val color: Int
)
