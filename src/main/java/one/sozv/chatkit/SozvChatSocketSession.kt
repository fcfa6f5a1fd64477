/*
 * Supplies the socket.io session token and joins the user's room with it. current gets a session
 * from SozvChatKit.sessionProvider. applyTo puts that session's token into the connection auth.
 * join emits join_user_room and waits for user_profile or user_room_error. At most one of onReady
 * or onRejected runs per join call.
 */
package one.sozv.chatkit

import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import one.sozv.chatkit.call.SozvAppCallSignaling
import org.json.JSONObject

/** Session-токен для socket.io: auth + join_user_room. */
internal object SozvChatSocketSession {

    const val SESSION_REQUIRED = "session_required"
    const val SESSION_INVALID = "session_invalid"
    const val SESSION_USER_MISMATCH = "session_user_mismatch"

    fun isSessionError(code: String?): Boolean =
        code == SESSION_REQUIRED || code == SESSION_INVALID || code == SESSION_USER_MISMATCH

    /**
     * A userId of zero or less reaches the provider as null, and a session with a null or blank
     * token counts as none.
     */
    fun current(userId: Long? = null): SozvAppCallSignaling.Session? {
        // Ошибка провайдера трактуется как отсутствие сессии.
        val session = runCatching {
            SozvChatKit.sessionProvider?.invoke(userId?.takeIf { it > 0L })
        }.getOrNull() ?: return null
        return session.takeIf { !it.token.isNullOrBlank() }
    }

    fun applyTo(options: IO.Options, session: SozvAppCallSignaling.Session?) {
        // Without a non-blank token the options are left unchanged.
        val token = session?.token?.trim().orEmpty().takeIf { it.isNotEmpty() } ?: return
        options.auth = mapOf("sessionToken" to token)
    }

    /**
     * JOIN_USER_ROOM на пользовательский канал. Успех — `user_profile`, отказ — `user_room_error`.
     */
    fun join(
        socket: Socket,
        userId: Long,
        session: SozvAppCallSignaling.Session?,
        platform: String = "android-native",
        onReady: () -> Unit,
        onRejected: (reason: String) -> Unit,
    ) {
        val token = session?.token?.trim().orEmpty().takeIf { it.isNotEmpty() }
        // Rejects with SESSION_REQUIRED before any listener is registered or anything is emitted.
        if (token == null || userId <= 0L) {
            onRejected(SESSION_REQUIRED)
            return
        }
        val lock = Any()
        var settled = false
        var profileListener: Emitter.Listener? = null
        var errorListener: Emitter.Listener? = null

        // The first reply wins: the flag flips under the lock, then both listeners are removed and
        // the callback runs outside the lock, so later replies do nothing.
        fun settle(onSettle: () -> Unit) {
            synchronized(lock) {
                if (settled) return
                settled = true
            }
            profileListener?.let { socket.off("user_profile", it) }
            errorListener?.let { socket.off("user_room_error", it) }
            onSettle()
        }

        profileListener = Emitter.Listener { settle(onReady) }

        errorListener = Emitter.Listener { args: Array<Any?> ->
            val reason = (args.firstOrNull() as? JSONObject)?.optString("error")
                ?.takeIf { it.isNotBlank() } ?: "join_failed"
            settle { onRejected(reason) }
        }

        // Listeners are attached before the emit so that a fast reply is not missed.
        socket.on("user_profile", profileListener)
        socket.on("user_room_error", errorListener)

        socket.emit("join_user_room", JSONObject().apply {
            put("userId", userId)
            put("sessionToken", token)
            put("platform", platform)
        })
    }
}
