/*
 * Holds the state of one room participant's tile; as a data class, equality and copy cover all
 * eleven fields.
 */
package one.sozv.chatkit.call

data class NativeRoomTileModel(
    val key: String,
    val peerId: String?,
    val name: String,
    val role: String,
    val isSelf: Boolean,
    val connected: Boolean,
    val muted: Boolean,
    val handRaised: Boolean,
    val showMore: Boolean,
    val hasVideo: Boolean,
    val color: Int
)
