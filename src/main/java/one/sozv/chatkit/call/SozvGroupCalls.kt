/*
 * Lets code that only knows a call id find that call's live group session; sessions register and
 * unregister themselves here.
 */
package one.sozv.chatkit.call

import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide registry of live group-call sessions, keyed by call id.
 */
internal object SozvGroupCalls {
    private val sessions = ConcurrentHashMap<String, SozvGroupSession>()

    fun put(session: SozvGroupSession) {
        sessions[session.callId] = session
    }

    fun remove(
        callId: String,
        session: SozvGroupSession,
    ) {
        // Two-argument remove drops the entry only while it still maps to this session, so a stale
        // session cannot evict a newer one for the same id.
        sessions.remove(callId, session)
    }

    /**
     * A null id returns null without touching the map, whose keys cannot be null.
     */
    fun get(callId: String?): SozvGroupSession? = callId?.let(sessions::get)
}
