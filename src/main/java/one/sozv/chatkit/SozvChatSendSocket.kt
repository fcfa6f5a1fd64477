/*
 * Minimal socket operations a sender needs: handlers, connecting, emitting with or without
 * acknowledgement, and closing, plus connection event names.
 */
package one.sozv.chatkit

import org.json.JSONObject

/** Узкий контракт сокета для отправки сообщений. */
interface SozvChatSendSocket {
    fun on(event: String, handler: (Array<Any?>) -> Unit)
    fun connect()
    fun emitWithAck(event: String, payload: JSONObject, ack: (Array<Any?>) -> Unit)
    fun emit(event: String, payload: JSONObject)
    fun close()

    companion object {
        const val EVENT_CONNECT = "connect"
        const val EVENT_CONNECT_ERROR = "connect_error"
    }
}
