package one.sozv.chatkit.call

/** A device the call may be transferred to. */
data class SozvDeskTransferTarget(
    val id: String,
    val kind: String,
    val label: String,
    val online: Boolean? = null,
    val platform: String? = null,
)
