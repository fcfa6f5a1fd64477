package one.sozv.chatkit.call

/** Typed bridge to call moderation. */
interface SozvCallModeration {
    /**
     * The listener is nullable, so null can be passed to detach it.
     */
    fun setListener(listener: SozvCallModerationListener?)
    fun requestSync()

    /** Sends one typed moderator action, optionally aimed at a peer or
     *  a user.
     *
     *  @param targetPeerId The id of the target peer, or null. */
    fun send(
        action: SozvModerationAction,
        targetPeerId: String? = null,
        targetUserId: String? = null,
        displayName: String? = null,
    )
}
