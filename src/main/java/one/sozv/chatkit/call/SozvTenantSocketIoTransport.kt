/*
 * Connects to the tenant backend with a WebSocket-only Socket.IO client and passes connection
 * changes, plus every event in the protocol's incoming list, to the callbacks given to start. Only
 * a JSONObject first argument is passed on. Before start, or after close, emit drops the event and
 * emitWithAck answers null. The closed flag stops the manual reconnect after a server-forced
 * disconnect.
 */
package one.sozv.chatkit.call

import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URI
import org.json.JSONObject

/**
 * `socket.io-client-java` transport to the tenant backend, WebSocket-only with
 * reconnection enabled.
 */
class SozvTenantSocketIoTransport(private val url: String) : SozvTenantTransport {
    @Volatile
    private var socket: Socket? = null

    @Volatile
    private var closed = false

    override fun start(callbacks: SozvTenantTransport.Callbacks) {
        val options = IO.Options().apply {
            transports = arrayOf("websocket")
            // Gives this transport its own connection rather than one shared with other sockets to
            // the same URL.
            forceNew = true
            reconnection = true
        }
        val created = IO.socket(URI.create(url), options)
        socket = created

        created.on(Socket.EVENT_CONNECT) { callbacks.onConnected() }
        created.on(Socket.EVENT_DISCONNECT) { args ->
            val reason = args.firstOrNull()?.toString()
            callbacks.onDisconnected(reason)
            // A server-forced disconnect will not be retried by the library.
            if (!closed && reason == "io server disconnect") created.connect()
        }
        created.on(Socket.EVENT_CONNECT_ERROR) { args ->
            val error = args.firstOrNull()
            callbacks.onConnectError((error as? Throwable)?.message ?: error?.toString())
        }
        for (event in SozvTenantProtocol.INCOMING_EVENTS) {
            // Payloads that are not a JSONObject, such as strings or arrays, arrive as null.
            created.on(event) { args -> callbacks.onEvent(event, args.firstOrNull() as? JSONObject) }
        }
        created.connect()
    }

    override fun emit(event: String, payload: JSONObject) {
        socket?.emit(event, payload)
    }

    override fun emitWithAck(event: String, payload: JSONObject, onAck: (JSONObject?) -> Unit) {
        val active = socket
        if (active == null) {
            // The callback still runs once, with null, so callers waiting on the ack are not left
            // hanging.
            onAck(null)
            return
        }
        active.emit(
            event,
            arrayOf<Any>(payload),
            Ack { args -> onAck(args.firstOrNull() as? JSONObject) },
        )
    }

    override fun close() {
        closed = true
        val active = socket ?: return
        socket = null
        // Drop the handlers first so the disconnect reports nothing further.
        active.off()
        active.disconnect()
    }
}
