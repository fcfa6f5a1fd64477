package one.sozv.chatkit.call

import kotlin.math.max

/**
 * Decides when ICE gathering for an early outgoing offer should stop, based on
 * the candidate lines seen in the SDP so far.
 *
 * Gathering stops when it is reported complete, when at least one external
 * (srflx/relay/prflx) candidate is known and no new candidate arrived for
 * [quietMs], or when [maxMs] has passed since [startedAt].
 */
class SozvEarlyOfferGather(
    val startedAt: Long,
    private val quietMs: Long = QUIET_MS,
    private val maxMs: Long = MAX_MS,
) {
    enum class Reason(val wire: String) {
        /** The caller reported gathering as complete. */
        COMPLETE("complete"),
        /** The candidate count has been stable long enough. */
        QUIET("quiet"),
        /** [maxMs] elapsed since [startedAt]. */
        TIMEOUT("timeout"),
    }

    class Decision(
        val reason: Reason,
        /** True when at least one external candidate was seen. */
        val useOffer: Boolean,
        val candidates: Int,
        val external: Int,
        val elapsedMs: Long,
    ) {
        override fun toString(): String =
            "via=${reason.wire} gather=${elapsedMs}ms candidates=$candidates external=$external"
    }

    var candidates = 0
        private set
    var external = 0
        private set
    private var lastNewAt = startedAt

    /**
     * Folds one SDP observation into the counts and returns a decision once
     * gathering should stop, else null (keep waiting).
     */
    @Synchronized
    fun observe(sdp: String?, complete: Boolean, now: Long): Decision? {
        // Counts only ratchet upward, so a later SDP with fewer lines (or null) never lowers them,
        // and lastNewAt moves only when the total beats the previous best.
        val (total, ext) = counts(sdp)
        if (total > candidates) lastNewAt = now
        candidates = max(candidates, total)
        external = max(external, ext)
        // Order matters: COMPLETE beats QUIET, which beats TIMEOUT. QUIET needs an external
        // candidate, so with only host candidates the wait runs to maxMs. Example: start 0, last
        // new external at 400, observe at 650 gives QUIET (650 - 400 = 250).
        val reason = when {
            complete -> Reason.COMPLETE
            external > 0 && now - lastNewAt >= quietMs -> Reason.QUIET
            now - startedAt >= maxMs -> Reason.TIMEOUT
            else -> return null
        }
        // useOffer is false when COMPLETE or TIMEOUT fires with no external candidate.
        return Decision(reason, external > 0, candidates, external, now - startedAt)
    }

    companion object {
        /** Upper bound on gathering time in milliseconds. */
        const val MAX_MS = 1500L

        /**
         * Once an external candidate is known, stop after this long with no
         * new candidates.
         */
        const val QUIET_MS = 250L

        val EXTERNAL_TYPES = setOf("srflx", "relay", "prflx")

        /** (total candidate lines, external candidate lines) in an SDP blob. */
        fun counts(sdp: String?): Pair<Int, Int> {
            if (sdp.isNullOrEmpty()) return 0 to 0
            var total = 0
            var external = 0
            for (raw in sdp.lineSequence()) {
                val line = raw.trim()
                if (!line.startsWith("a=candidate:") && !line.startsWith("candidate:")) continue
                total++
                if (typeOf(line) in EXTERNAL_TYPES) external++
            }
            return total to external
        }

        fun typeOf(candidate: String): String? {
            val parts = candidate.trim().split("\\s+".toRegex())
            val typIndex = parts.indexOf("typ")
            // When "typ" is absent, indexOf gives -1 and getOrNull(0) would return the first
            // token; takeIf discards it. Lowercasing lets "SRFLX" match.
            return parts.getOrNull(typIndex + 1)?.lowercase()?.takeIf { typIndex >= 0 }
        }
    }
}
