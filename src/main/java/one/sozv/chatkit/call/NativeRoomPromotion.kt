/*
 * Posts a request asking the server to turn a call's public room into a group, then caches the
 * returned group per call id. promote runs the HTTP exchange on a new thread, stores a success in
 * the shared map under its lock, and posts an error code or null back to the main thread. promoted
 * reads that map, so it returns a value only after a success has been stored. errorText maps the
 * known error codes to text passed through NativeCallL10n.
 */
package one.sozv.chatkit.call

import android.os.Handler
import android.os.Looper
import android.util.Log
import one.sozv.chatkit.SozvChatKit
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.text.Charsets

/**
 * Turns a call's public room into a group on the server and remembers the promoted group per call id.
 */
object NativeRoomPromotion {
    private const val TAG = "SozvRoomPromotion"

    /**
     * Callbacks are posted through this handler so onDone runs on the main thread, not on the
     * worker thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Call id → (group name, group JSON) of a successful promotion. */
    private val results = LinkedHashMap<String, Pair<String, JSONObject>>()

    /**
     * Locks the same map that promote writes from its worker thread, and returns null until a
     * promotion for callId has succeeded.
     */
    fun promoted(callId: String): Pair<String, JSONObject>? = synchronized(results) { results[callId] }

    /**
     * Sends the promotion request on a background thread. [onDone] runs on the main thread with an
     * error code, or `null` on success.
     */
    fun promote(
        callId: String,
        name: String,
        apiBaseUrl: String,
        currentUserId: Long?,
        telegramId: String?,
        onDone: (String?) -> Unit
    ) {
        Thread {
            // Any exception thrown in this block, such as a connect failure or timeout, becomes
            // the error code "network".
            val error: String? = runCatching {
                val connection = URL(
                    apiBaseUrl.trimEnd('/') + "/api/calls/" + URLEncoder.encode(callId, "UTF-8") +
                        "/public-room/promote-to-group"
                ).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.connectTimeout = 15000
                connection.readTimeout = 20000
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Accept", "application/json")
                SozvChatKit.decorateConnection(connection)
                val body = JSONObject().put("name", name)
                // Non-positive user ids and blank telegram ids are left out of the request body.
                currentUserId?.takeIf { it > 0L }?.let { body.put("currentUserId", it) }
                telegramId?.takeIf { it.isNotBlank() }?.let { body.put("telegramId", it) }
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
                val code = connection.responseCode
                // Non-2xx responses are read from errorStream, which can be null, and the text
                // then stays empty.
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                connection.disconnect()
                // An empty or unparseable body becomes an empty object, so a 500 with plain text
                // yields "http_500".
                val json = runCatching { JSONObject(text) }.getOrNull() ?: JSONObject()
                val group = json.optJSONObject("group")
                if (code in 200..299 && group != null) {
                    // Fall back to a token derived from the group id when the server sends none.
                    if (group.optString("roomToken").isBlank() && group.optLong("id") > 0L) {
                        // For example, a group with id 42 and no roomToken gets "group_42".
                        group.put("roomToken", "group_" + group.optLong("id"))
                    }
                    // A blank name from the server falls back to the requested name.
                    val groupName = group.optString("name").trim().ifEmpty { name }
                    synchronized(results) { results[callId] = groupName to group }
                    null
                } else {
                    json.optString("error").trim().ifEmpty { "http_$code" }
                }
            }.getOrElse { e ->
                Log.w(TAG, "promote failed callId=$callId", e)
                "network"
            }
            Log.i(TAG, "promote callId=$callId error=$error")
            mainHandler.post { onDone(error) }
        }.start()
    }

    /**
     * Unknown codes, including "network" and the "http_" codes, get the generic text.
     */
    fun errorText(code: String, localeKey: String?): String {
        val text = when (code) {
            "groups_disabled" -> "Groups are turned off"
            "public_room_promotion_empty" -> "No one else is in the room yet"
            "public_room_promotion_owner_required" -> "Only the organizer can make a group"
            else -> "Could not create the group"
        }
        return NativeCallL10n.t(text, localeKey)
    }
}
