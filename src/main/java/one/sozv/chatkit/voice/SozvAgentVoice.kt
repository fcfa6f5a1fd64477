/*
 * Process-wide entry point and registry for agent voice sessions. Each public present or
 * presentCollapsed call does one of three things: it falls back to the plain call screen (or to
 * nothing) when voice is disabled, it reuses the live session for the same room or agent, or it
 * supersedes the current session and opens a new one, launching the voice screen unless the
 * session starts collapsed. One session is current at a time. Sessions also register under trimmed
 * call ids in a concurrent map, which the call-id lookups consult and filter for ended sessions.
 * Each register or unregister notifies the strip listeners.
 */
package one.sozv.chatkit.voice

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import one.sozv.chatkit.SozvChatAgent
import one.sozv.chatkit.call.SozvTenantCall
import one.sozv.chatkit.call.SozvTenantCallArgs

object SozvAgentVoice {

    /**
     * Volatile, so a toggle made on any thread is seen by the next present call. While false,
     * present opens the call screen and presentCollapsed returns null.
     */
    @Volatile private var enabled: Boolean = false

    private const val TAG = "SozvAgentVoice"
    const val EXTRA_SESSION = "one.sozv.chatkit.voice.session"

    const val REASON_IDLE = "idle"
    const val REASON_SUPERSEDED = "superseded"
    const val REASON_CALL_SCREEN = "call_screen"
    const val REASON_LOCAL = "local-hangup"

    /**
     * Keys are trimmed call ids. An entry can stay here after its session ends, so every lookup
     * drops sessions whose isEnded is true.
     */
    private val byCallId = ConcurrentHashMap<String, SozvAgentVoiceSession>()

    /**
     * Copy-on-write, so notifyStrip can iterate while listeners add or remove themselves. The same
     * lambda instance is stored only once.
     */
    private val stripListeners = CopyOnWriteArraySet<() -> Unit>()
    @Volatile private var carConnectedByHost: Boolean = false

    /**
     * Hides a session that has ended but has not yet been cleared from currentSession, so callers
     * get null rather than a finished session.
     */
    @JvmStatic
    val current: SozvAgentVoiceSession?
        get() = currentSession?.takeIf { !it.isEnded }

    /**
     * Set by open, openCollapsed and demoSession. onSessionEnded clears it only for the identical
     * instance.
     */
    @Volatile private var currentSession: SozvAgentVoiceSession? = null

    @JvmStatic
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    @JvmStatic
    fun isEnabled(): Boolean = enabled

    @JvmStatic
    @JvmOverloads
    fun present(
        activity: Activity,
        args: SozvTenantCallArgs,
        options: SozvAgentVoiceOptions = SozvAgentVoiceOptions.DEFAULT,
        listener: SozvAgentVoiceListener? = null,
    ): SozvAgentVoiceSession? {
        if (!enabled) {
            Log.i(TAG, "voice disabled (setEnabled(false)) — call screen room=${args.roomToken}")
            SozvTenantCall.present(activity, args)
            return null
        }
        // The tap time is taken before the reuse check and handed to the new session as its start
        // reference.
        val tap = SystemClock.elapsedRealtime()
        // A live session for the same room is brought forward instead of starting another one.
        current?.takeIf { it.roomToken == args.roomToken }?.let { existing ->
            existing.expand(activity); return existing
        }
        // Without an agent block, a placeholder agent with id "agent" is opened, named after
        // contactName unless that name is blank. It then fails at once, so the caller still
        // receives a session (and any current session has already been superseded).
        val agent = args.agent ?: run {
            Log.w(TAG, "voice without agent block room=${args.roomToken}")
            return open(activity, SozvChatAgent.builder("agent")
                .name(args.contactName?.takeIf { it.isNotBlank() }).build(),
                options, listener, tap).also { it.failWithoutCall() }
        }
        // Order matters: open makes the session current and shows it, beginAtTap takes the locale
        // from args or else from options, and only then does start run the call.
        val session = open(activity, agent, options, listener, tap)
        session.beginAtTap(args.locale ?: options.locale, args.roomToken)
        session.start(args)
        return session
    }

    /**
     * Returns false without prewarming while voice is disabled.
     */
    @JvmStatic
    fun prewarm(context: Context, args: SozvTenantCallArgs): Boolean =
        enabled && SozvAgentVoicePrewarm.prewarm(context, args)

    @JvmStatic
    @JvmOverloads
    fun present(
        activity: Activity,
        agent: SozvChatAgent,
        resolver: SozvAgentVoiceResolver,
        options: SozvAgentVoiceOptions = SozvAgentVoiceOptions.DEFAULT,
        listener: SozvAgentVoiceListener? = null,
    ): SozvAgentVoiceSession? {
        if (!enabled) {
            Log.i(TAG, "voice disabled (setEnabled(false)) — call screen after resolver agent=${agent.id}")
            // The resolver may answer on any thread, so the call screen is presented through the
            // main looper. A failure is only logged.
            val main = Handler(Looper.getMainLooper())
            resolver.resolve(object : SozvAgentVoiceResolution {
                override fun onResolved(args: SozvTenantCallArgs) {
                    main.post { SozvTenantCall.present(activity, args) }
                }
                override fun onFailed(reason: String?) {
                    Log.w(TAG, "voice disabled, resolver failed: $reason")
                }
            })
            return null
        }
        val tap = SystemClock.elapsedRealtime()
        // The room is not known before resolution, so reuse matches on agent id instead of room
        // token.
        current?.takeIf { it.agent.id == agent.id }?.let { existing ->
            existing.expand(activity); return existing
        }
        val session = open(activity, agent, options, listener, tap)
        session.beginAtTap(options.locale)
        session.resolveWith(resolver)
        return session
    }

    @JvmStatic
    fun setCarConnected(connected: Boolean) {
        // Unchanged values are ignored, so the live session refreshes only on a real transition.
        if (carConnectedByHost == connected) return
        carConnectedByHost = connected
        current?.refresh(true)
    }

    private fun open(
        activity: Activity,
        agent: SozvChatAgent,
        options: SozvAgentVoiceOptions,
        listener: SozvAgentVoiceListener?,
        tap: Long,
    ): SozvAgentVoiceSession {
        // The live session is superseded before the new one is assigned, which leaves at most one
        // unended current session.
        currentSession?.takeIf { !it.isEnded }?.let {
            Log.i(TAG, "voice superseded room=${it.roomToken}")
            it.supersede()
        }
        val session = SozvAgentVoiceSession(activity, agent, options, listener, tap)
        currentSession = session
        session.log.mark("tap")
        // A collapsed start launches no activity.
        if (options.startCollapsed) {
            session.markCollapsed()
        } else {
            launch(activity, session)
        }
        return session
    }

    /**
     * Unlike open, this supersedes nothing, marks no tap, launches no screen and passes true as
     * the extra constructor flag.
     */
    internal fun demoSession(context: Context, args: SozvTenantCallArgs,
                             options: SozvAgentVoiceOptions): SozvAgentVoiceSession {
        val agent = args.agent ?: SozvChatAgent.builder("demo").build()
        val session = SozvAgentVoiceSession(context, agent, options, null,
            SystemClock.elapsedRealtime(), true)
        currentSession = session
        session.start(args)
        return session
    }

    /**
     * SINGLE_TOP lets a voice screen already on top receive the new intent instead of stacking a
     * copy. A non-Activity context needs NEW_TASK to start an activity. Launch failures are
     * logged, not thrown.
     */
    internal fun launch(context: Context, session: SozvAgentVoiceSession) {
        val intent = Intent(context, SozvAgentVoiceActivity::class.java)
            .putExtra(EXTRA_SESSION, session.id)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { context.startActivity(intent) }
            .onFailure { Log.w(TAG, "voice screen launch failed", it) }
    }

    internal fun sessionFor(intent: Intent?): SozvAgentVoiceSession? {
        val sessionId = intent?.getStringExtra(EXTRA_SESSION)
        // Without a session extra the current session is taken as is.
        current?.takeIf { sessionId == null || it.id == sessionId }?.let { return it }
        // Fallback: the "callId" extra is looked up in the map. A null intent or a missing extra
        // yields null.
        val callId = intent?.getStringExtra("callId")?.trim()
        byCallId[callId ?: return null]?.takeIf { !it.isEnded }?.let { return it }
        return null
    }

    internal fun register(callId: String, session: SozvAgentVoiceSession) {
        // A later session registered under the same trimmed id replaces the earlier entry.
        byCallId[callId.trim()] = session
        notifyStrip()
    }

    internal fun unregister(callId: String, session: SozvAgentVoiceSession) {
        // Two-argument remove deletes only when the key still maps to this session, so a newer
        // session registered under the same id stays.
        byCallId.remove(callId.trim(), session)
        notifyStrip()
    }

    internal fun onSessionEnded(session: SozvAgentVoiceSession) {
        if (currentSession === session) currentSession = null
    }

    @JvmStatic
    fun isVoiceCall(callId: String?): Boolean {
        // Null, empty or whitespace-only ids give false, and so do unknown ids and ended sessions.
        return byCallId[callId?.trim()?.takeIf { it.isNotEmpty() } ?: return false]?.isEnded == false
    }

    internal fun expandCall(context: Context, callId: String): Boolean {
        // Returns false when no live session holds this call, letting the caller handle it
        // otherwise.
        val session = byCallId[callId.trim()]?.takeIf { !it.isEnded } ?: return false
        session.expand(context)
        return true
    }

    internal fun collapseCall(callId: String): Boolean {
        val session = byCallId[callId.trim()]?.takeIf { !it.isEnded } ?: return false
        session.collapse()
        return true
    }

    internal fun takeOver(callId: String) {
        // Silently ignores calls with no live session.
        val session = byCallId[callId.trim()]?.takeIf { !it.isEnded } ?: return
        session.takeOverByCallScreen()
    }

    internal fun stripInfo(callId: String?): SozvAgentVoiceStripInfo? {
        return byCallId[callId?.trim()?.takeIf { it.isNotEmpty() } ?: return null]?.takeIf { !it.isEnded }?.stripInfo()
    }

    internal fun addStripListener(listener: () -> Unit) { stripListeners.add(listener) }
    internal fun removeStripListener(listener: () -> Unit) { stripListeners.remove(listener) }
    /**
     * Each listener runs inside runCatching, so one throwing listener does not stop the rest.
     */
    internal fun notifyStrip() { stripListeners.forEach { runCatching { it() } } }

    /**
     * True if the host said so or the UI mode type is car. A missing service or a thrown error
     * counts as not in a car.
     */
    internal fun isCarConnected(context: Context): Boolean =
        carConnectedByHost ||
            (runCatching { (context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.currentModeType }
                .getOrNull() == Configuration.UI_MODE_TYPE_CAR)

    @JvmStatic
    @JvmOverloads
    fun presentCollapsed(
        context: Context,
        args: SozvTenantCallArgs,
        options: SozvAgentVoiceOptions = SozvAgentVoiceOptions.DEFAULT,
        listener: SozvAgentVoiceListener? = null,
    ): SozvAgentVoiceSession? {
        // Unlike present, a disabled collapsed request shows no call screen at all.
        if (!enabled) {
            Log.i(TAG, "voice disabled (setEnabled(false)) — no collapsed voice room=${args.roomToken}")
            return null
        }
        val tap = SystemClock.elapsedRealtime()
        // The existing session is returned as is, without expanding it.
        current?.takeIf { it.roomToken == args.roomToken }?.let { return it }
        val agent = args.agent ?: run {
            Log.w(TAG, "voice without agent block room=${args.roomToken}")
            return openCollapsed(context, SozvChatAgent.builder("agent")
                .name(args.contactName?.takeIf { it.isNotBlank() }).build(),
                options, listener, tap).also { it.failWithoutCall() }
        }
        val session = openCollapsed(context, agent, options, listener, tap)
        // No beginAtTap here, so the session starts without the tap-time locale setup that present
        // performs.
        session.start(args)
        return session
    }

    @JvmStatic
    @JvmOverloads
    fun presentCollapsed(
        context: Context,
        agent: SozvChatAgent,
        resolver: SozvAgentVoiceResolver,
        options: SozvAgentVoiceOptions = SozvAgentVoiceOptions.DEFAULT,
        listener: SozvAgentVoiceListener? = null,
    ): SozvAgentVoiceSession? {
        if (!enabled) {
            Log.i(TAG, "voice disabled (setEnabled(false)) — no collapsed voice agent=${agent.id}")
            return null
        }
        val tap = SystemClock.elapsedRealtime()
        // As with present, reuse matches on agent id because the room is unknown until the
        // resolver answers.
        current?.takeIf { it.agent.id == agent.id }?.let { return it }
        val session = openCollapsed(context, agent, options, listener, tap)
        session.resolveWith(resolver)
        return session
    }

    /**
     * Same supersede-then-replace sequence as open, but it accepts any Context and always marks
     * the session collapsed instead of launching the screen.
     */
    private fun openCollapsed(
        context: Context,
        agent: SozvChatAgent,
        options: SozvAgentVoiceOptions,
        listener: SozvAgentVoiceListener?,
        tap: Long,
    ): SozvAgentVoiceSession {
        currentSession?.takeIf { !it.isEnded }?.let {
            Log.i(TAG, "voice superseded room=${it.roomToken}")
            it.supersede()
        }
        val session = SozvAgentVoiceSession(context, agent, options, listener, tap)
        currentSession = session
        session.log.mark("tap")
        session.markCollapsed()
        return session
    }

}
