package one.sozv.chatkit.voice

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import one.sozv.chatkit.call.SozvTenantCallArgs
import one.sozv.chatkit.call.SozvTenantRoomSignaling
import one.sozv.chatkit.call.SozvWarmMediaHandle

/**
 * Warms one agent room before the user taps: its signaling (socket open, agent asked to prepare)
 * and its media (factory, microphone track and a connection with a gathered offer). The voice call
 * that starts for the same room takes both over through [take], once. A warm-up nobody takes is
 * dropped after [TTL_MS], or when another room is warmed or taken.
 */
internal object SozvAgentVoicePrewarm {
    private const val TAG = "SozvAgentVoice"
    private const val TTL_MS = 45_000L

    class Warm internal constructor(
        val signaling: SozvTenantRoomSignaling,
        val media: SozvWarmMediaHandle,
        /** elapsedRealtime of the warm-up's start. */
        val startedAt: Long,
        internal val key: String,
    )

    private val main = Handler(Looper.getMainLooper())
    private var warm: Warm? = null
    private val expire = Runnable { synchronized(this) { warm?.also { warm = null } }?.let { drop(it, "ttl") } }

    /** Starts warming [args]' room; true while a warm-up for that room runs. */
    fun prewarm(context: Context, args: SozvTenantCallArgs): Boolean {
        val key = keyOf(args)
        val signaling: SozvTenantRoomSignaling
        val stale = synchronized(this) {
            if (warm?.key == key) return true
            signaling = SozvTenantRoomSignaling(args)
            warm.also { warm = Warm(signaling, SozvWarmMediaHandle(context) { signaling.fetchIceServers() }, SystemClock.elapsedRealtime(), key) }
        }
        stale?.let { drop(it, "replaced") }
        Log.i(TAG, "prewarm room=${args.roomToken}")
        // Opens the socket and lets the agent get ready while the media warms.
        runCatching { signaling.requestPrepare() }
        main.removeCallbacks(expire)
        main.postDelayed(expire, TTL_MS)
        return true
    }

    /** Hands the warm-up over when it is for [args]' room; any other warm-up is dropped. */
    fun take(args: SozvTenantCallArgs): Warm? {
        val current = synchronized(this) { warm.also { warm = null } } ?: return null
        main.removeCallbacks(expire)
        if (current.key == keyOf(args)) return current
        drop(current, "mismatch")
        return null
    }

    private fun drop(entry: Warm, reason: String) {
        Log.i(TAG, "prewarm dropped reason=$reason")
        entry.media.dispose("prewarm-$reason")
        runCatching { entry.signaling.leave("prewarm-$reason") }
    }

    /** The room as both sides know it; the session rewrites role, name and locale. */
    private fun keyOf(args: SozvTenantCallArgs): String =
        args.apiBaseUrl.trim() + "|" + args.roomToken.trim() + "|" + args.participantToken.trim()
}
