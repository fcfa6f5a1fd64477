package one.sozv.chatkit

/** One held call: a name to show, an id for the call, and whether it can be merged. */
public data class SozvHeldCall(
    val callId: String,
    /** Display name. */
    val name: String,
    /** Whether this call can be merged. */
    val canMerge: Boolean = false,
)
