package one.sozv.chatkit.call

import org.json.JSONObject

/**
 * The tenant signaling transport. Events are delivered as `JSONObject` payloads,
 * so the protocol layer does not depend on which transport is live.
 */
interface SozvTenantTransport {
    /** Receives connection state and signaling events. */
    interface Callbacks {
        fun onConnected()
        fun onDisconnected(reason: String?)
        fun onConnectError(message: String?)
        fun onEvent(event: String, payload: JSONObject?)
    }

    /** Begin connecting. */
    fun start(callbacks: Callbacks)

    /** Emit fire-and-forget. */
    fun emit(event: String, payload: JSONObject)

    /**
     * Emit and hand back the server acknowledgement. Transports that carry no ack
     * fall back to a plain emit and report a null acknowledgement.
     */
    fun emitWithAck(event: String, payload: JSONObject, onAck: (JSONObject?) -> Unit) {
        // onAck runs synchronously right after the emit, always with null, so callers must treat a
        // null ack as "no answer" rather than as failure.
        emit(event, payload)
        onAck(null)
    }

    /** Tear down. */
    fun close()
}
