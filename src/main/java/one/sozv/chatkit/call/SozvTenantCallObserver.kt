/*
 * Keeps a per-room view of the tenant's own call and pushes it to listeners as SozvTenantCallState
 * objects. Rooms are created on first use under one lock, keyed by trimmed room token, and stay in
 * the map after their listeners leave. Listener registration, agent snippet events and
 * ongoing-call updates all run refresh to track activity changes, then notifyRoom. notifyRoom
 * builds a state in stateOf from NativeOngoingCall, SozvCallTranscriptStore and the room's
 * snippets. Delivery always happens on the main thread, and an exception from a listener is logged
 * and does not stop the others.
 */
package one.sozv.chatkit.call

import android.os.Handler
import android.os.Looper
import one.sozv.chatkit.SozvAgentSnippetEvent
import org.json.JSONObject
import java.util.ArrayList
import java.util.LinkedHashSet

object SozvTenantCallObserver {
    private const val TAG = "SozvTenantCallObserver"
    /**
     * This caps the snippet list in insertSnippet. When the list grows past 32, the oldest entries
     * at the tail are dropped.
     */
    private const val KEPT_SNIPPETS = 32

    /**
     * The lock guards rooms, ongoingListener and each Room's mutable fields. Calls to other call
     * components, such as isActive and NativeOngoingCall, are made outside it, except for
     * registration in the ensure methods.
     */
    private val lock = Any()
    private val rooms = HashMap<String, Room>()
    private var ongoingListener: ((NativeCallScreenSnapshot?) -> Unit)? = null

    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * wasActive holds the previous refresh result, so a change from inactive to active can be
     * detected. seenActive stays true once it is set, so a finished call reports ENDED instead of
     * IDLE.
     */
    private class Room(val roomToken: String) {
        val callId: String = SozvTenantCall.callIdFor(roomToken)
        val listeners = LinkedHashSet<SozvTenantCallStateListener>()
        val snippets = ArrayList<SozvAgentSnippetEvent>()
        var wasActive = false
        var seenActive = false
        var transcriptListener: ((List<SozvCallTranscriptLine>) -> Unit)? = null
    }

    @JvmStatic
    fun addListener(roomToken: String, listener: SozvTenantCallStateListener) {
        val key = roomToken.trim()
        if (key.isEmpty()) return
        val room: Room
        synchronized(lock) {
            // Слушатель следит только за одной комнатой: снимаем его со всех прочих.
            for (other in rooms.values) other.listeners.remove(listener)
            room = room(key).also { it.listeners.add(listener) }
        }
        ensureOngoingListener()
        ensureTranscriptListener(room)
        refresh(room)
        // The state is read after refresh, so the new listener at once gets the present phase,
        // even when nothing has changed.
        val state = current(key)
        onMain {
            runCatching { listener.onCallState(state) }
                .onFailure { android.util.Log.w(TAG, "listener failed", it) }
        }
    }

    @JvmStatic
    fun removeListener(listener: SozvTenantCallStateListener) {
        val toDrop: List<Room>
        synchronized(lock) {
            // The filter has a side effect: it removes the listener from every room. It keeps only
            // the rooms whose listener set became empty, and only their transcript subscriptions
            // are released.
            toDrop = rooms.values.filter { room ->
                room.listeners.remove(listener) && room.listeners.isEmpty()
            }
            // Dropped under the lock, so a listener added meanwhile finds no subscription and
            // makes its own.
            for (room in toDrop) {
                room.transcriptListener?.let { SozvCallTranscriptStore.removeListener(room.callId, it) }
                room.transcriptListener = null
            }
        }
    }

    @JvmStatic
    fun current(roomToken: String): SozvTenantCallState {
        val room = synchronized(lock) { room(roomToken.trim()) }
        refresh(room)
        return stateOf(room)
    }

    internal fun onAgentEvent(action: String, payload: JSONObject) {
        // Events with another action, a payload that fromPayload rejects, or a blank room token
        // are ignored.
        if (action != SozvAgentCallSnippetFeed.ACTION) return
        val event = SozvAgentSnippetEvent.fromPayload(payload) ?: return
        val token = event.roomToken?.trim().orEmpty()
        if (token.isEmpty()) return
        val room = synchronized(lock) { room(token) }
        ensureOngoingListener()
        // Refreshing before the insert matters when a new call has just begun. Old snippets are
        // cleared first, so the new snippet survives the clear.
        refresh(room)
        synchronized(lock) { insertSnippet(room.snippets, event) }
        notifyRoom(room)
    }

    internal fun insertSnippet(list: MutableList<SozvAgentSnippetEvent>, event: SozvAgentSnippetEvent) {
        // Тот же messageKey — заменяем на месте, иначе свежий в начало; держим не больше KEPT_SNIPPETS.
        val index = list.indexOfFirst { it.messageKey == event.messageKey }
        // Example: with list [B, A], an event with A's messageKey gives [B, A'] at the same
        // position, and a new key C gives [C, B, A].
        if (index >= 0) list[index] = event else list.add(0, event)
        while (list.size > KEPT_SNIPPETS) list.removeAt(list.size - 1)
    }

    private fun room(key: String): Room = rooms.getOrPut(key) { Room(key) }

    private fun ensureOngoingListener() {
        synchronized(lock) {
            // Registration happens once per process, because ongoingListener is never reset.
            if (ongoingListener != null) return
            // Any change to the ongoing call refreshes and notifies every known room. Rooms
            // without listeners are skipped inside notifyRoom.
            val listener: (NativeCallScreenSnapshot?) -> Unit = {
                val all = synchronized(lock) { rooms.values.toList() }
                for (room in all) {
                    refresh(room)
                    notifyRoom(room)
                }
            }
            ongoingListener = listener
            NativeOngoingCall.addListener(listener)
        }
    }

    private fun ensureTranscriptListener(room: Room) {
        synchronized(lock) {
            // There is one transcript subscription per room. removeListener sets it to null, so
            // the next addListener subscribes again.
            if (room.transcriptListener != null) return
            val listener: (List<SozvCallTranscriptLine>) -> Unit = {
                notifyRoom(room)
            }
            room.transcriptListener = listener
            SozvCallTranscriptStore.addListener(room.callId, listener)
        }
    }

    /**
     * If SozvCallRuntime throws, the room counts as inactive.
     */
    private fun isActive(room: Room): Boolean =
        SozvTenantCall.currentCallId == room.callId ||
            runCatching { SozvCallRuntime.hasActiveCall(room.callId) }.getOrDefault(false)

    private fun refresh(room: Room) {
        val active = isActive(room)
        synchronized(lock) {
            // Новый вызов: снимок от прошлого звонка показывать клиенту нельзя — чистим.
            if (active && !room.wasActive) room.snippets.clear()
            if (active) room.seenActive = true
            room.wasActive = active
        }
    }

    private fun stateOf(room: Room): SozvTenantCallState {
        // Activity is checked again here, so the result can differ from the one the last refresh
        // stored.
        val active = isActive(room)
        val snapshot = runCatching { NativeOngoingCall.current() }
            .getOrNull()?.takeIf { it.callId == room.callId }
        // «На связи» = снимок сказал connected ИЛИ отсчёт разговора уже запущен.
        val connected = snapshot?.isConnected == true ||
            runCatching { NativeOngoingCall.talkSinceElapsedMs(room.callId) }.getOrNull() != null
        val (seenActive, snippets) = synchronized(lock) {
            room.seenActive to room.snippets.toList()
        }
        // Example: active and not connected gives CALLING. Inactive after an earlier active
        // refresh gives ENDED. Never active gives IDLE.
        val phase = when {
            active && connected -> SozvTenantCallPhase.CONNECTED
            active -> SozvTenantCallPhase.CALLING
            seenActive -> SozvTenantCallPhase.ENDED
            else -> SozvTenantCallPhase.IDLE
        }
        // Transcript lines are shown only while the call is active. After the call ends,
        // lastTranscript and lastOwnTranscript are null.
        val transcript = if (active) {
            SozvCallTranscriptStore.lines(room.callId)
        } else {
            emptyList()
        }
        val lastLine = transcript.lastOrNull()
        return SozvTenantCallState(
            roomToken = room.roomToken,
            callId = room.callId,
            phase = phase,
            isMuted = active && snapshot?.isMuted == true,
            notice = snapshot?.unanswered?.text?.trim()?.takeIf { active && it.isNotEmpty() },
            lastTranscript = lastLine?.text,
            isLastTranscriptFromSelf = lastLine?.fromSelf == true,
            isLastTranscriptPartial = lastLine?.partial == true,
            lastOwnTranscript = transcript.lastOrNull { it.fromSelf && !it.partial }?.text,
            snippets = snippets,
        )
    }

    private fun notifyRoom(room: Room) {
        val listeners = synchronized(lock) { room.listeners.toList() }
        // With no listeners, building the state is skipped.
        if (listeners.isEmpty()) return
        val state = stateOf(room)
        onMain {
            for (listener in listeners) {
                runCatching { listener.onCallState(state) }
                    .onFailure { android.util.Log.w(TAG, "listener failed", it) }
            }
        }
    }

    private fun onMain(block: () -> Unit) {
        // On the main thread the block runs at once, inside the caller. From any other thread it
        // is posted to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post { block() }
    }
}
