/*
 * Sends one chat message over a socket without showing any chat screen. The socket is created in
 * start, then the sender connects, may join the user room with a session token, joins the direct
 * chat, and emits the message with an acknowledgement callback. Every socket callback is re-posted
 * through the clock, so the flags and timers change on the clock's thread. A join timer and then
 * an ack timer limit each wait. The first call to finish wins: it clears the listener, cancels
 * both timers, closes the socket, removes the sender from the active set and reports the result.
 */
package one.sozv.chatkit

import android.util.Log

import java.util.UUID

import org.json.JSONObject

class SozvChatHeadlessSender(
    private val args: SozvChatArgs,
    private val text: String,
    private val clientMessageId: String,
    private val sessionToken: String?,
    private val socket: SozvChatSendSocket,
    private val clock: SozvChatSendClock,
    private var listener: SozvChatSendListener?
) {
    private val compat = SozvChatHeadlessSend.isCompat(args)
    /**
     * Set by the first joinChat call, so a second trigger (didConnect or a later user_profile)
     * cannot join twice. Once it is set, connect errors no longer end the send.
     */
    private var joinRequested = false
    /**
     * Once this is set, room and chat errors, history events and the join timer no longer change
     * the outcome.
     */
    private var sent = false
    private var cancelJoinTimer: (() -> Unit)? = null
    private var cancelAckTimer: (() -> Unit)? = null

    fun begin() {
        socket.on(SozvChatSendSocket.EVENT_CONNECT) { clock.post { didConnect() } }
        socket.on(SozvChatSendSocket.EVENT_CONNECT_ERROR) { args ->
            clock.post {
                if (!joinRequested) {
                    finish(error = SozvChatSendError(SozvChatSendError.CONNECT_FAILED, args.firstOrNull()?.toString()))
                }
            }
        }
        // Reply to join_user_room, which moves the flow on to the chat join.
        socket.on("user_profile") { clock.post { joinChat() } }
        socket.on("user_room_error") { args ->
            clock.post {
                if (!sent) {
                    finish(error = SozvChatSendError(SozvChatHeadlessSend.errorCode(args.firstOrNull(), "session_required")))
                }
            }
        }
        // The history event is taken as proof that the chat join succeeded, and it starts the
        // send.
        socket.on("direct_chat_history") { clock.post { sendNow() } }
        socket.on("direct_chat_error") { args ->
            clock.post {
                if (!sent) {
                    finish(error = SozvChatSendError(SozvChatHeadlessSend.errorCode(args.firstOrNull(), "direct_chat_join_failed")))
                }
            }
        }

        // This timer covers connect, room join and chat join together. sendNow cancels it and
        // starts the ack timer in its place.
        cancelJoinTimer = clock.schedule(SozvChatHeadlessSend.JOIN_TIMEOUT_MS) {
            if (!sent) finish(error = SozvChatSendError(SozvChatSendError.JOIN_TIMEOUT))
        }
        Log.i(TAG, "sendMessage: connect chatId=${args.chatId} compat=$compat clientMessageId=$clientMessageId")
        socket.connect()
    }

    private fun didConnect() {
        // A null listener means finish already ran, so late events are ignored.
        if (listener == null) return
        // The room step runs only outside compat mode and for a positive user id. For example,
        // currentUserId 0 goes straight to joinChat.
        if (!compat && args.currentUserId > 0) {
            val token = sessionToken?.trim()?.takeIf { it.isNotEmpty() }
            if (token == null) {
                finish(error = SozvChatSendError("session_required"))
                return
            }
            socket.emit(
                "join_user_room",
                JSONObject()
                    .put("userId", args.currentUserId)
                    .put("sessionToken", token)
                    .put("platform", "android-native-chat")
                    .put("visibilityState", "background")
            )
            // The chat join now waits for the user_profile event.
            return
        }
        joinChat()
    }

    private fun joinChat() {
        if (listener == null || joinRequested) return
        joinRequested = true
        socket.emit("direct_chat_join", SozvChatHeadlessSend.joinPayload(args))
    }

    private fun sendNow() {
        if (listener == null || sent) return
        // Set before emitting, so a repeated history event cannot send the message again.
        sent = true
        cancelJoinTimer?.invoke()
        cancelJoinTimer = null
        cancelAckTimer = clock.schedule(SozvChatHeadlessSend.ACK_TIMEOUT_MS) {
            finish(error = SozvChatSendError(SozvChatSendError.SEND_TIMEOUT))
        }
        socket.emitWithAck("direct_chat_send", SozvChatHeadlessSend.sendPayload(args, text, clientMessageId)) { args ->
            clock.post {
                // The pair holds a result or an error, and finish reports the result when it is
                // non-null.
                val parsed = SozvChatHeadlessSend.parseAck(args, clientMessageId)
                finish(result = parsed.first, error = parsed.second)
            }
        }
    }

    private fun finish(result: SozvChatSendResult? = null, error: SozvChatSendError? = null) {
        // Clearing the listener makes finish run only once. Timers, acks or errors that arrive
        // later return here.
        val l = listener ?: return
        listener = null
        cancelJoinTimer?.invoke()
        cancelJoinTimer = null
        cancelAckTimer?.invoke()
        cancelAckTimer = null
        // A failure to close is swallowed, so the listener is still notified.
        runCatching { socket.close() }
        active.remove(this)
        if (result != null) {
            Log.i(TAG, "sendMessage: sent chatId=${args.chatId} messageId=${result.messageId} duplicate=${result.duplicate}")
            runCatching { l.onSent(result) }.onFailure { Log.w(TAG, "sendMessage onSent failed", it) }
        } else {
            // A call with neither result nor error is reported as SEND_TIMEOUT.
            val err = error ?: SozvChatSendError(SozvChatSendError.SEND_TIMEOUT)
            Log.w(TAG, "sendMessage: failed chatId=${args.chatId} code=${err.code}")
            runCatching { l.onFailed(err) }.onFailure { Log.w(TAG, "sendMessage onFailed failed", it) }
        }
    }

    companion object {
        private const val TAG = "SozvChatKit"
        /**
         * Holds each sender from create until finish, which keeps it reachable while it waits on
         * callbacks.
         */
        private val active = mutableSetOf<SozvChatHeadlessSender>()

        fun start(
            args: SozvChatArgs,
            text: String,
            clientMessageId: String?,
            listener: SozvChatSendListener
        ) {
            val clock = MainLooperClock
            val validation = SozvChatHeadlessSend.validate(args, text)
            if (validation != null) {
                // Failures in start are posted rather than called directly, so the listener is
                // never invoked before start returns.
                clock.post { listener.onFailed(validation) }
                return
            }
            // An empty or blank id is replaced with a random UUID.
            val id = clientMessageId?.trim()?.takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString()
            val compat = SozvChatHeadlessSend.isCompat(args)
            val token = SozvChatSocketSession
                .current(if (compat) null else args.currentUserId)?.token
            val socket = runCatching {
                // A null URL throws here and is reported as INVALID_SOCKET_URL, the same as a
                // socket constructor failure.
                val url = SozvChatHeadlessSend.socketUrl(args)!!
                SocketIoSendSocket(url, token)
            }.getOrElse { err ->
                clock.post { listener.onFailed(SozvChatSendError(SozvChatSendError.INVALID_SOCKET_URL, err.message)) }
                return
            }
            clock.post {
                create(args, text, id, token, socket, clock, listener).begin()
            }
        }

        /**
         * Takes the socket and clock as parameters, whereas start always passes MainLooperClock
         * and SocketIoSendSocket. The new sender is registered as active before begin.
         */
        fun create(
            args: SozvChatArgs,
            text: String,
            clientMessageId: String,
            sessionToken: String?,
            socket: SozvChatSendSocket,
            clock: SozvChatSendClock,
            listener: SozvChatSendListener
        ): SozvChatHeadlessSender = SozvChatHeadlessSender(args, text, clientMessageId, sessionToken, socket, clock, listener).also { active.add(it) }

        /**
         * The number of senders created that have not yet finished.
         */
        internal val activeCount get(): Int = active.size
    }
}
