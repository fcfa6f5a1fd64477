package one.sozv.chatkit.call

/** Immutable snapshot of one held call row. */
data class NativeHeldCallState(
    val callId: String,
    val name: String,
    val avatarUrl: String?,
    val isRoom: Boolean,
)
