package one.sozv.chatkit.voice

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.View
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import kotlin.jvm.JvmStatic

/**
 * Java-facing bridge from the overlay to voice sessions.
 *
 * Each listener `Runnable` is wrapped once through an internal cache, so the
 * same wrapper is used for registering and removing it. The cache holds
 * listeners weakly.
 */
public object SozvAgentVoiceSurface {

    private val main: Handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Keyed weakly by the caller's Runnable, so an entry disappears once the caller drops its
     * listener.
     */
    private val wrappers = WeakHashMap<Runnable, () -> Unit>()

    @JvmStatic
    public fun snapshot(session: SozvAgentVoiceSession): SozvAgentVoiceSnapshot {
        // Read once, so every field below comes from the same state.
        val s = session.screenState()
        return SozvAgentVoiceSnapshot(
            state = session.state,
            isHearing = s.phase == SozvAgentVoiceMachine.Phase.HEAR,
            isExchanged = s.exchanged,
            isAgentReady = s.ready,
            isConnecting = s.connectingHint,
            isMuted = s.muted,
            failureReason = s.failure,
            userLine = s.userLine,
            isUserLineLive = s.userLive,
            answer = s.answer,
            filler = s.filler,
            hasSnippet = s.snippet != null,
            agentName = session.displayName,
            accentColor = session.accent,
            avatarUrl = session.agent.avatarUrl,
            locale = session.locale,
            roomToken = session.roomToken,
            isCollapsed = session.isCollapsed,
        )
    }

    /** Registers [listener] as an observer of [session]. */
    @JvmStatic
    public fun addListener(session: SozvAgentVoiceSession, listener: Runnable) {
        session.addObserver(wrapper(listener))
    }

    @JvmStatic
    public fun removeListener(session: SozvAgentVoiceSession, listener: Runnable) {
        // Only looks the wrapper up; a listener that was never added returns here without creating
        // an entry.
        val w = synchronized(wrappers) { wrappers[listener] } ?: return
        session.removeObserver(w)
    }

    /**
     * Registers [listener] for strip changes. Uses the same wrapper cache as
     * [addListener].
     */
    @JvmStatic
    public fun addCurrentListener(listener: Runnable) {
        SozvAgentVoice.addStripListener(wrapper(listener))
    }

    @JvmStatic
    public fun removeCurrentListener(listener: Runnable) {
        val w = synchronized(wrappers) { wrappers[listener] } ?: return
        SozvAgentVoice.removeStripListener(w)
    }

    @JvmStatic
    public fun retry(session: SozvAgentVoiceSession) {
        // Calls directly on the main thread and posts from any other thread.
        if (Looper.myLooper() == Looper.getMainLooper()) session.retry()
        else main.post { session.retry() }
    }

    /**
     * Marks the earcon as played for [session]. Returns true only on the first
     * call, and only when earcons are enabled and the session is not a demo.
     */
    @JvmStatic
    public fun claimEarcon(session: SozvAgentVoiceSession): Boolean {
        if (session.earconPlayed) return false
        // The flag is set even when the result is false, so later calls also return false.
        session.earconPlayed = true
        return session.options.earcon && !session.demo
    }

    /** Renders a single orb frame into a square bitmap of [sizePx]. */
    @JvmStatic
    public fun orbBitmap(context: Context, accentColor: Int, state: SozvAgentVoiceState?, sizePx: Int): Bitmap {
        // A size of zero or below becomes 1, since a bitmap needs a positive width and height.
        val size = sizePx.coerceAtLeast(1)
        val view = SozvAgentVoiceOrbView(context, true)
        // Forces full alpha, so 0x3366CC becomes 0xFF3366CC.
        view.setAccent(0xff000000.toInt() or accentColor)
        view.setPhase(phaseOf(state))
        // The view must be measured and laid out before drawing, or it has no size to draw into.
        val spec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
        view.measure(spec, spec)
        view.layout(0, 0, size, size)
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        return bmp
    }

    // Maps a session state to the orb phase; a missing state shows the listening orb.
    private fun phaseOf(state: SozvAgentVoiceState?): SozvAgentVoiceMachine.Phase = when (state) {
        null, SozvAgentVoiceState.LISTENING -> SozvAgentVoiceMachine.Phase.LISTEN
        SozvAgentVoiceState.THINKING -> SozvAgentVoiceMachine.Phase.THINK
        SozvAgentVoiceState.SPEAKING -> SozvAgentVoiceMachine.Phase.SPEAK
        SozvAgentVoiceState.MUTED -> SozvAgentVoiceMachine.Phase.MUTE
        SozvAgentVoiceState.RECONNECTING, SozvAgentVoiceState.FAILED -> SozvAgentVoiceMachine.Phase.OFF
        SozvAgentVoiceState.ENDED -> SozvAgentVoiceMachine.Phase.ENDED
    }

    /**
     * Returns the cached wrapper for [listener], creating it on first use.
     * The wrapper holds the listener only weakly.
     */
    private fun wrapper(listener: Runnable): () -> Unit = synchronized(wrappers) {
        wrappers.getOrPut(listener) {
            // The wrapper keeps only a weak reference, because a WeakHashMap value that held its
            // key strongly would keep the entry alive for good.
            val ref = WeakReference(listener)
            // Once the listener has been collected, the wrapper does nothing when called.
            val calls: () -> Unit = { ref.get()?.run() }
            calls
        }
    }
}
