/*
 * Calls onLost once media has stayed down for timeoutMs after having connected at least once. Each
 * onMedia call disarms the timer when media is connected, held or never connected, and otherwise
 * arms one if none is pending. release stops it for good, and the caller supplies schedule and
 * cancel, so any timer mechanism can drive it.
 */
package one.sozv.chatkit.call

internal class SozvPeerLossWatch(
    private val timeoutMs: Long = DEFAULT_TIMEOUT_MS,
    private val schedule: (action: Runnable, delayMs: Long) -> Unit,
    private val cancel: (action: Runnable) -> Unit,
    private val onLost: () -> Unit,
) {
    private var pending: Runnable? = null
    private var released = false

    val isArmed: Boolean get() = pending != null

    fun onMedia(connected: Boolean, everConnected: Boolean, held: Boolean) {
        if (released) return
        if (connected || held || !everConnected) {
            disarm()
            return
        }
        // An armed timer is kept, so repeated down reports do not push the deadline back.
        if (pending == null) {
            val action = object : Runnable {
                override fun run() {
                    // Skips a run already queued when disarm or release happened, or when a newer
                    // timer has replaced it since.
                    if (pending !== this || released) return
                    pending = null
                    onLost()
                }
            }
            pending = action
            schedule(action, timeoutMs)
        }
    }

    fun release() {
        released = true
        disarm()
    }

    private fun disarm() {
        pending?.let(cancel)
        pending = null
    }

    companion object {
        const val DEFAULT_TIMEOUT_MS = 30_000L
    }
}
