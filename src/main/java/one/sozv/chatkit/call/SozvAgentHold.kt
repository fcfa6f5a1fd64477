package one.sozv.chatkit.call

object SozvAgentHold {

    /** Outcome of a call ending while another call may be held. */
    enum class Ended { RESUME_HELD, HELD_DROPPED, FINISHED, IGNORED }

    /**
     * May an offer from [incomingId] be presented as ringing-second while
     * [activeId] is live? Only a live, non-ringing call against another agent
     * qualifies, and only when no call is held and no offer is pending.
     */
    fun offersAsSecond(
        activeId: String?,
        activeIsAgent: Boolean,
        activeRinging: Boolean,
        activeLive: Boolean,
        incomingId: String,
        hasHeld: Boolean,
        hasOffer: Boolean
    ): Boolean = activeId != null &&
        activeId != incomingId && activeIsAgent && !activeRinging &&
        activeLive && !hasHeld && !hasOffer

    /**
     * Pure transition for a call ending: the held call ending drops it, the
     * active call ending resumes a held call if there is one, or else finishes.
     */
    fun onEnded(endedId: String, activeId: String?, heldId: String?): Ended = when {
        // Checked before the active match, so when activeId equals heldId the result is
        // HELD_DROPPED. An id matching neither call is IGNORED.
        heldId != null && endedId == heldId -> Ended.HELD_DROPPED
        // A held call is resumed only when the active call ends.
        endedId == activeId && heldId != null -> Ended.RESUME_HELD
        endedId == activeId -> Ended.FINISHED
        else -> Ended.IGNORED
    }

    /**
     * Does a runtime `held` change confirm the runtime really swapped the
     * active and held calls?
     */
    fun isSwap(
        runtimeActiveId: String?,
        runtimeHeldId: String?,
        activeId: String?,
        heldId: String?
    ): Boolean = heldId != null && runtimeActiveId == heldId && runtimeHeldId == activeId
}
