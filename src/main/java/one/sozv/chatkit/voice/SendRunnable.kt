/*
 * Handles one typed user message. It records a finished user transcript entry and notifies the
 * state machine and listener, then delivers the text or queues it until call args exist.
 */
package one.sozv.chatkit.voice

internal class SendRunnable(
    private val text: String,
    private val session: SozvAgentVoiceSession,
) : Runnable {
    override fun run() {
        val body = text.trim()
        // Whitespace-only input and ended sessions are dropped before anything is recorded.
        if (body.isEmpty() || session.isEnded) return
        val clientMessageId = SozvAgentVoiceProtocol.newClientMessageId()
        session.entries.add(
            SozvAgentVoiceSession.Entry(
                id = "typed:$clientMessageId",
                fromSelf = true,
                text = body,
                partial = false,
                seenAt = session.now(),
            )
        )
        session.machine.onUserText(session.now())
        // Listener errors are swallowed so they cannot stop delivery.
        session.listener?.let { runCatching { it.onTranscript(SozvAgentVoiceSession.ROLE_USER, body, true) } }
        val args = session.args
        if (args == null) {
            session.queued.add(body)
        } else {
            session.deliver(args, body, clientMessageId)
        }
        session.refresh(force = true)
    }
}
