/*
 * Keeps one outgoing live-location session per chat key and broadcasts the device's real position
 * to the contact over a dedicated socket.io connection. start creates a Session, connects, and
 * joins the chat: through SozvChatSocketSession, or through direct_chat_join in room mode, where
 * the first direct_chat_history marks the session ready. Fixes from one shared LocationListener go
 * through handle, which updates every session's state and calls send. send only emits once the
 * session is ready and a fix exists, and it is throttled unless forced. A 5-second ticker stops
 * expired sessions and forces heartbeats, while showcase entries are display-only states consulted
 * when no real session exists for a key.
 */
package one.sozv.chatkit

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject
import kotlin.math.roundToInt

// Actively sending own locations to a direct-chat contact over the existing
// direct_chat_live_location channel. The mode is active from the moment it's started;
// coordinates go out from the very first fix. No fake position is ever sent: without a fix
// yet, nothing is emitted, and the position goes out on its own when the first fix arrives.
// The socket connects immediately, so the first fix leaves right away.
object SozvLiveLocationSharing {
    private const val TAG = "SozvLiveLocation"
    /**
     * Used both as the minimum interval passed to requestLocationUpdates and as the throttle for
     * unforced sends.
     */
    private const val MIN_SEND_MS = 4_000L
    /**
     * The ticker checks every 5 s, so the actual silence before a forced resend lands between 45
     * and about 50 s.
     */
    private const val HEARTBEAT_MS = 45_000L

    /**
     * Per-key connection state; ready is true only between a confirmed join and the next connect
     * or disconnect, and a lastSentAt of 0 makes the first heartbeat check pass at once.
     */
    private class Session(
        val currentUserId: Long,
        val contactUserId: Long,
        var state: SozvLiveOutgoing,
        val socket: Socket,
        var ready: Boolean,
        var lastSentAt: Long,
        var onFirstFix: ((Location) -> Unit)?
    )

    private val main = Handler(Looper.getMainLooper())
    private val sessions = HashMap<String, Session>()
    /**
     * Display-only states keyed like sessions; a real session under the same key hides its entry
     * in outgoing.
     */
    private val showcase = HashMap<String, SozvLiveOutgoing>()
    /**
     * The linked set keeps call order and ignores a listener added twice.
     */
    private val listeners = linkedSetOf<() -> Unit>()
    private var locationManager: LocationManager? = null
    /**
     * Shared by all sessions and cleared when the last one stops, so a later start waits for a
     * fresh fix.
     */
    private var lastLocation: Location? = null
    /**
     * Guards against posting a second tick loop while one is already scheduled.
     */
    private var ticking = false

    /**
     * For example, users 12 and 34 give "12:34".
     */
    fun key(currentUserId: Long, contactUserId: Long): String = "$currentUserId:$contactUserId"
    /**
     * Room-mode snapshots key by room token, so the id-based outgoing and stop overloads never
     * match them.
     */
    fun key(snapshot: NativeDirectChatScreenSnapshot): String =
        if (snapshot.isCompatRoomMode) "room:${snapshot.roomToken}"
        else key(snapshot.currentUserId, snapshot.contactUserId)

    fun isSupported(snapshot: NativeDirectChatScreenSnapshot): Boolean =
        !snapshot.isGroupChat &&
            snapshot.currentUserId > 0 &&
            snapshot.contactUserId > 0 &&
            snapshot.socketUrl.isNotBlank()

    fun outgoing(currentUserId: Long, contactUserId: Long): SozvLiveOutgoing? {
        val k = key(currentUserId, contactUserId)
        return sessions[k]?.state ?: showcase[k]
    }

    fun outgoing(snapshot: NativeDirectChatScreenSnapshot): SozvLiveOutgoing? {
        val k = key(snapshot)
        return sessions[k]?.state ?: showcase[k]
    }

    fun addListener(listener: () -> Unit) {
        listeners += listener
    }

    fun removeListener(listener: () -> Unit) {
        listeners -= listener
    }

    private fun notifyChanged() {
        // Iterates a copy so a listener may remove itself or others while being called.
        listeners.toList().forEach { it() }
    }

    /**
     * Starts the real mode: requesting location updates, joining the chat backend and
     * broadcasting coordinates. [destLat]/[destLon] are only for the Route mode.
     * [onFirstFix] fires on the main thread once on the very first coordinate received.
     */
    fun start(
        context: Context,
        snapshot: NativeDirectChatScreenSnapshot,
        durationMs: Long?,
        destLat: Double? = null,
        destLon: Double? = null,
        onFirstFix: ((Location) -> Unit)? = null
    ) {
        if (!isSupported(snapshot)) return
        val k = key(snapshot)
        val now = System.currentTimeMillis()
        // Seeded with the last shared fix, so a new session shows a position immediately if
        // another session already has one; route mode needs both destination coordinates.
        val state = SozvLiveOutgoing(
            route = destLat != null && destLon != null,
            destLat = destLat,
            destLon = destLon,
            expiresAt = durationMs?.let { now + it },
            startedAt = now,
            lat = lastLocation?.latitude,
            lon = lastLocation?.longitude,
            etaSeconds = null
        )
        // Restarting an active key replaces its state (new duration or route) but keeps the socket
        // and ready flag; the onFirstFix passed to this call is not stored.
        sessions[k]?.let { existing ->
            existing.state = withEta(state)
            notifyChanged()
            send(existing, true)
            return
        }
        val options = IO.Options().apply {
            transports = arrayOf("websocket")
            // forceNew gives each session its own connection instead of a shared manager.
            forceNew = true
            reconnection = true
            SozvChatSocketSession.applyTo(this, SozvChatSocketSession.current(snapshot.currentUserId))
        }
        // If the socket cannot be built, start returns without creating a session or notifying
        // listeners.
        val socket = runCatching { IO.socket(snapshot.socketUrl, options) }.getOrNull() ?: return
        val session = Session(
            currentUserId = snapshot.currentUserId,
            contactUserId = snapshot.contactUserId,
            state = state,
            socket = socket,
            ready = false,
            lastSentAt = 0L,
            onFirstFix = onFirstFix
        )
        // Registered before connect so the identity checks in the callbacks below can tell a live
        // session from a stopped or replaced one.
        sessions[k] = session
        socket.on(Socket.EVENT_CONNECT) {
            main.post {
                if (sessions[k] !== session) return@post
                // Every (re)connect drops readiness until the join is confirmed again, so nothing
                // is emitted into an unjoined socket.
                session.ready = false
                // In room mode the join asks for one history item; its arrival at
                // direct_chat_history below is what marks the session ready.
                if (snapshot.isCompatRoomMode) {
                    socket.emit(
                        "direct_chat_join",
                        JSONObject()
                            .put("roomToken", snapshot.roomToken)
                            .put("participantToken", snapshot.participantToken)
                            .put("limit", 1)
                    )
                } else {
                    SozvChatSocketSession.join(
                        socket = socket,
                        userId = snapshot.currentUserId,
                        session = SozvChatSocketSession.current(snapshot.currentUserId),
                        onReady = {
                            main.post {
                                if (sessions[k] === session) {
                                    session.ready = true
                                    send(session, true)
                                }
                            }
                        },
                        onRejected = { Log.w(TAG, "join rejected $it") }
                    )
                }
            }
        }
        socket.on("direct_chat_history") {
            main.post {
                // Only the first history event after a connect flips ready and forces a send;
                // later ones are ignored.
                if (snapshot.isCompatRoomMode && sessions[k] === session && !session.ready) {
                    session.ready = true
                    send(session, true)
                }
            }
        }
        socket.on(Socket.EVENT_DISCONNECT) { main.post { session.ready = false } }
        socket.connect()
        val manager = locationManager ?: (context.applicationContext
            .getSystemService(Context.LOCATION_SERVICE) as? LocationManager)?.also {
            locationManager = it
        }
        // Provider updates are requested only when this is the first session; later sessions reuse
        // the running listener and the shared last fix.
        if (manager != null && sessions.size == 1) {
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { provider ->
                runCatching {
                    if (manager.isProviderEnabled(provider)) {
                        // Updates arrive at most every MIN_SEND_MS and only after moving 10 m,
                        // delivered on the main looper.
                        manager.requestLocationUpdates(provider, MIN_SEND_MS, 10f, locationListener, Looper.getMainLooper())
                    }
                }.onFailure { Log.w(TAG, "updates $provider failed", it) }
            }
            runCatching {
                // A cached fix counts only if younger than 60 s: one 30 s old is handled at once,
                // one 90 s old is ignored until a live fix arrives.
                val cached = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                    ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                cached
                    ?.takeIf { now - it.time < 60_000L }
                    ?.let { handle(it) }
            }
        } else {
            // Also reached when no LocationManager is available; the shared last fix, if any, is
            // pushed to all sessions.
            lastLocation?.let { handle(it) }
        }
        if (!ticking) {
            ticking = true
            main.postDelayed(tick, 5_000L)
        }
        notifyChanged()
    }

    /** Internal only: a display-only outgoing state — no backend, no GPS. */
    internal fun showcaseSet(snapshot: NativeDirectChatScreenSnapshot, lat: Double?, lon: Double?, durationMs: Long?) {
        val k = key(snapshot)
        // Any previous showcase state for the key is replaced, and passing a null coordinate just
        // clears it.
        showcase.remove(k)
        if (lat != null && lon != null) {
            val now = System.currentTimeMillis()
            showcase[k] = SozvLiveOutgoing(
                route = false,
                destLat = null,
                destLon = null,
                expiresAt = durationMs?.let { now + it },
                startedAt = now,
                lat = lat,
                lon = lon,
                etaSeconds = null
            )
        }
        notifyChanged()
    }

    fun stop(currentUserId: Long, contactUserId: Long) = stop(key(currentUserId, contactUserId))
    fun stop(snapshot: NativeDirectChatScreenSnapshot) = stop(key(snapshot))

    private fun stop(k: String) {
        // Stopping a key clears its showcase state too, even when no real session exists.
        if (showcase.remove(k) != null) notifyChanged()
        val session = sessions.remove(k) ?: return
        val socket = session.socket
        // The active:false frame is sent only if the join completed; otherwise the socket is
        // closed at once.
        if (session.ready) {
            socket.emit(
                "direct_chat_live_location",
                JSONObject()
                    .put("userId", session.currentUserId)
                    .put("contactUserId", session.contactUserId)
                    .put("active", false)
            )
            // The `active:false` frame was just sent — give socket.io a moment to deliver
            // it before tearing the socket down.
            main.postDelayed({ socket.off(); socket.disconnect() }, 1_500L)
        } else {
            socket.off()
            socket.disconnect()
        }
        // Provider updates stop only when the last session ends, since all sessions share one
        // listener; the last fix goes with them, so a later start waits for a fresh one.
        if (sessions.isEmpty()) {
            runCatching { locationManager?.removeUpdates(locationListener) }
            lastLocation = null
        }
        notifyChanged()
    }

    private fun handle(location: Location) {
        lastLocation = location
        // Iterates a copy because an onFirstFix callback may start or stop sessions.
        sessions.values.toList().forEach { session ->
            session.state = withEta(
                session.state.copy(lat = location.latitude, lon = location.longitude)
            )
            // Cleared before invoking so the callback runs exactly once even if it re-enters this
            // object.
            session.onFirstFix?.also {
                session.onFirstFix = null
                it(location)
            }
            // Unforced, so a fix within MIN_SEND_MS of the last send is only stored in state and
            // goes out with the next send.
            send(session, false)
        }
        notifyChanged()
    }

    /**
     * Returns state unchanged unless both current and destination coordinates are set; for
     * example, 10 000 m gives 10 000 × 1.35 / 8.333 ≈ 1620 s, or 27 minutes.
     */
    private fun withEta(state: SozvLiveOutgoing): SozvLiveOutgoing {
        val dlat = state.destLat
        val dlon = state.destLon
        val lat = state.lat
        val lon = state.lon
        if (dlat == null || dlon == null || lat == null || lon == null) return state
        val results = FloatArray(1)
        Location.distanceBetween(lat, lon, dlat, dlon, results)
        // 30 km/h ≈ 8.33 m/s, times a roundness factor (+35%).
        return state.copy(etaSeconds = (results[0] * 1.35f / 8.333333f).roundToInt())
    }

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            // Reposts to the main handler so handle runs on the main looper like the socket
            // callbacks.
            main.post { handle(location) }
        }

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
        override fun onProviderEnabled(provider: String) = Unit
        override fun onProviderDisabled(provider: String) = Unit
    }

    private fun send(session: Session, force: Boolean) {
        val location = lastLocation ?: return // no fake position — only when the real first fix exists
        if (!session.ready) return
        val now = System.currentTimeMillis()
        // For example, a last send at 10 000 ms and a fix at 12 500 ms differ by 2 500 < 4 000, so
        // the unforced send is skipped.
        if (!force && now - session.lastSentAt < MIN_SEND_MS) return
        session.lastSentAt = now
        val payload = JSONObject()
            .put("userId", session.currentUserId)
            .put("contactUserId", session.contactUserId)
            .put("lat", location.latitude)
            .put("lon", location.longitude)
            .put("mode", if (session.state.route) "route" else "location")
        // Accuracy, heading and speed are added only when the provider reports them.
        if (location.hasAccuracy()) payload.put("accuracy", location.accuracy.toDouble())
        if (location.hasBearing()) payload.put("heading", location.bearing.toDouble())
        if (location.hasSpeed()) payload.put("speed", location.speed.toDouble())
        session.state.expiresAt?.let { payload.put("expiresAt", it) }
        // Destination and ETA are sent only in route mode; the ETA is omitted while withEta has
        // not computed one.
        if (session.state.route) {
            payload.put("dest", JSONObject().put("lat", session.state.destLat).put("lon", session.state.destLon))
            session.state.etaSeconds?.let { payload.put("etaSeconds", it) }
        }
        session.socket.emit("direct_chat_live_location", payload)
    }

    private val tick = object : Runnable {
        override fun run() {
            val now = System.currentTimeMillis()
            // Iterates a snapshot because stop removes entries from sessions.
            sessions.toMap().forEach { (key, session) ->
                val expiresAt = session.state.expiresAt
                if (expiresAt != null && expiresAt <= now) {
                    // Expiry is checked before the heartbeat, so an expired session gets its
                    // active:false frame instead of one more position.
                    stop(key)
                } else if (now - session.lastSentAt >= HEARTBEAT_MS) {
                    send(session, true)
                }
            }
            // The loop ends itself once no sessions remain, and resetting ticking lets the next
            // start schedule it again.
            if (sessions.isNotEmpty()) {
                main.postDelayed(this, 5_000L)
            } else {
                ticking = false
            }
        }
    }
}
