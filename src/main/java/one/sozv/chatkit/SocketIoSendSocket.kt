/*
 * Adapts a Socket.IO client to SozvChatSendSocket by registering handlers through on() and sending
 * JSON with emit calls. close() removes all listeners before disconnecting, and the constructor
 * throws URISyntaxException for a malformed URL.
 */
package one.sozv.chatkit

import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject
import java.net.URISyntaxException

/**
 * Socket.IO адаптер [SozvChatSendSocket] поверх клиента `io.socket:socket.io-client`.
 * Клиент создаётся сразу с транспортом websocket, без переподключения.
 */
internal class SocketIoSendSocket @Throws(URISyntaxException::class) constructor(
    url: String,
    sessionToken: String?
) : SozvChatSendSocket {

    private val socket: Socket

    init {
        val options = IO.Options().apply {
            transports = arrayOf("websocket")
            forceNew = true
            // With forceNew the instance gets its own connection, and with reconnection off the
            // client does not retry after a drop.
            reconnection = false
            if (sessionToken != null) {
                this.auth = mapOf("sessionToken" to sessionToken)
            }
        }
        socket = IO.socket(url, options)
    }

    override fun on(event: String, handler: (Array<Any?>) -> Unit) {
        // Only connect and connect_error are mapped to the client's constants, and other names
        // pass through unchanged.
        val socketIoEvent = when (event) {
            "connect" -> Socket.EVENT_CONNECT
            "connect_error" -> Socket.EVENT_CONNECT_ERROR
            else -> event
        }
        socket.on(socketIoEvent) { args -> handler(args) }
    }

    override fun emit(event: String, payload: JSONObject) {
        socket.emit(event, payload)
    }

    override fun emitWithAck(event: String, payload: JSONObject, ack: (Array<Any?>) -> Unit) {
        // Wrapping the payload in an array selects the emit overload that takes an acknowledgement
        // callback, and the server's reply arguments go to ack.
        socket.emit(event, arrayOf<Any>(payload)) { args -> ack(args) }
    }

    override fun connect() {
        socket.connect()
    }

    override fun close() {
        socket.off()
        socket.disconnect()
        socket.close()
    }
}
