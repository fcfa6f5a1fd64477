/*
 * Rate-limits send for the context store. changed fires at once when nothing has been sent yet or
 * the interval has passed; otherwise it schedules a single delayed fire. It has no lock of its own
 * and relies on the store's lock.
 */
package one.sozv.chatkit

/**
 * Троттл отправки контекста для [SozvAgentContextStore]: не чаще раза в
 * [intervalMs], не больше одного отложенного вызова [send].
 */
internal class SozvAgentContextThrottle(
    private val intervalMs: Long,
    private val now: () -> Long,
    private val schedule: (delay: Long, block: () -> Unit) -> Unit,
    private val send: () -> Unit,
) {
    private var lastSentAt: Long? = null
    var scheduled = false
        private set

    fun markSent() {
        lastSentAt = now()
    }

    fun changed() {
        if (scheduled) return
        val last = lastSentAt
        // With a send at 1000 and a 10000 interval, a change at 4000 waits 7000.
        val delay = if (last == null) 0L else last + intervalMs - now()
        if (delay <= 0L) {
            fire()
        } else {
            scheduled = true
            schedule(delay) {
                if (scheduled) {
                    scheduled = false
                    fire()
                }
            }
        }
    }

    private fun fire() {
        lastSentAt = now()
        send()
    }
}
