package one.sozv.chatkit.call

/**
 * A desk call live on another device ([channel] "browser", "phone" or "app") that can be taken
 * here; [sinceMs] is its start in epoch milliseconds.
 */
data class SozvDeskLiveCall(
    val channel: String?,
    val label: String?,
    val peerName: String?,
    val sinceMs: Long?,
)
