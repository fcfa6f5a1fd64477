package one.sozv.chatkit.call

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArraySet

/** Talk levels of both sides of [callId], each 0.0–1.0. */
data class NativeCallTalkLevel(val callId: String, val them: Double, val me: Double)

/**
 * The talk levels the call runtime publishes, the latest one and a short history per call.
 * Listeners hear each level on the main thread.
 */
object NativeCallTalkLevels {
    private const val HISTORY = 64
    private val histories = HashMap<String, ArrayDeque<NativeCallTalkLevel>>()
    private val listeners = CopyOnWriteArraySet<(NativeCallTalkLevel) -> Unit>()

    @Volatile var latest: NativeCallTalkLevel? = null
        private set

    /** The retained levels of [callId], oldest first. */
    fun history(callId: String): List<NativeCallTalkLevel> = synchronized(histories) { histories[callId]?.toList().orEmpty() }

    fun addListener(listener: (NativeCallTalkLevel) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (NativeCallTalkLevel) -> Unit) {
        listeners.remove(listener)
    }

    fun publish(level: NativeCallTalkLevel) {
        synchronized(histories) {
            val history = histories.getOrPut(level.callId) { ArrayDeque() }
            history.addLast(level)
            if (history.size > HISTORY) history.removeFirst()
        }
        latest = level
        onMainThread { listeners.forEach { listener -> runCatching { listener(level) } } }
    }

    /** Forgets an ended call's levels. */
    fun clear(callId: String) {
        synchronized(histories) { histories.remove(callId) }
        if (latest?.callId == callId) latest = null
    }
}

private val mainHandler = Handler(Looper.getMainLooper())

/** Runs [block] at once on the main thread, else posts it there. */
internal fun onMainThread(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
}
