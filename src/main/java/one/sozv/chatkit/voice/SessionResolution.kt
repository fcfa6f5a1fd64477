/*
 * Receives the outcome of resolving call args for one session generation. The shared AtomicBoolean
 * lets only the first onResolved or onFailed proceed. That work is posted to the session's main
 * handler, where it either starts the session or marks it failed.
 */
package one.sozv.chatkit.voice

import one.sozv.chatkit.SozvAgentStrings
import one.sozv.chatkit.call.SozvTenantCallArgs
import java.util.concurrent.atomic.AtomicBoolean

/** First callback wins; results hop to the main handler and are dropped if the session moved on. */
internal class SessionResolution(
    private val done: AtomicBoolean,
    private val session: SozvAgentVoiceSession,
    private val gen: Int,
) : SozvAgentVoiceResolution {
    override fun onResolved(args: SozvTenantCallArgs) {
        if (!done.compareAndSet(false, true)) return
        session.main.post {
            // A newer generation or an ended session means this result is stale, so it is
            // discarded.
            if (gen != session.generation || session.isEnded) return@post
            session.log.mark("resolved")
            session.start(args)
        }
    }
    override fun onFailed(reason: String?) {
        if (!done.compareAndSet(false, true)) return
        session.main.post {
            if (gen != session.generation || session.isEnded) return@post
            session.log.mark("resolve_failed", reason)
            session.machine.onFailed(SozvAgentStrings.t(session.locale, "call_refused"))
            session.refresh(force = true)
        }
    }
}
