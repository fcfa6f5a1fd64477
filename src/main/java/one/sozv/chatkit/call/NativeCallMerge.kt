/*
 * Merges a held and an active call screen into one conference when exactly one of them is a room.
 * plan picks the room and the direct call from the two snapshots and gathers the invitee, base URL
 * and caller identity. merge then runs invite on a background thread, because it does blocking
 * network I/O. The outcome is posted back to the main looper to show a notice, and only on success
 * is the direct call ended locally. invite returns null or an error code, which merge maps to
 * localized messages.
 */
package one.sozv.chatkit.call

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import one.sozv.chatkit.SozvChatKit
import one.sozv.chatkit.SozvNotice
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Merge conferencing for the native call runtime.
 *
 * A direct (1:1) call and a group call (room) join into the GROUP call:
 * the direct call's contact is invited through the server's
 * `/api/calls/{roomCallId}/invite`, and on success the direct call is
 * ended locally. Two calls of the same kind have no merge.
 */
internal object NativeCallMerge {
    private const val TAG = "NativeCallMerge"
    /**
     * Runs result handling on the main thread, where notices are shown and the direct call is
     * ended.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    data class Plan(
        val roomCallId: String,
        val directCallId: String,
        val inviteUserId: Long,
        val inviteName: String,
        val apiBaseUrl: String,
        val currentUserId: Long?,
        val telegramId: String?,
    )

    /** Null when this pair of screens cannot be merged. */
    fun plan(
        active: NativeCallScreenSnapshot?,
        held: NativeCallScreenSnapshot?,
    ): Plan? {
        active ?: return null
        held ?: return null
        // The same call id on both screens leaves nothing to merge.
        if (active.callId == held.callId) return null
        // Exactly one side must be a room: two rooms or two direct calls give no plan.
        if (active.isPublicRoom == held.isPublicRoom) return null
        val room = (if (active.isPublicRoom) active else held)
        val direct = if (active.isPublicRoom) held else active
        val chat = direct.chat ?: return null
        // Only a positive contact id can be invited, so a missing, zero or negative id yields no
        // plan.
        val inviteUserId = chat.contactUserId?.takeIf { it > 0L } ?: return null
        // A failing host lookup becomes null, so the fallbacks below still apply.
        val host = runCatching { SozvCallKit.host.accountHint() }.getOrNull()
        // The base URL comes from the room chat first, then the direct chat, then the host
        // account, then a fixed default.
        val apiBaseUrl = room.chat?.apiBaseUrl
            ?: direct.chat?.apiBaseUrl
            ?: host?.apiBaseUrl
            ?: "https://api.callservice.example"
        // Non-positive ids are skipped at each level, so a room chat id of 0 falls through to the
        // direct chat's id. The result may still be null.
        val currentUserId = room.chat?.currentUserId?.takeIf { it > 0L }
            ?: direct.chat?.currentUserId?.takeIf { it > 0L }
            ?: host?.userId?.takeIf { it > 0L }
        // A blank or missing contact name falls back to the caller name of the direct screen.
        val inviteName = direct.chat?.contactName?.trim()?.takeIf { it.isNotEmpty() }
            ?: direct.callerName
        return Plan(
            roomCallId = room.callId,
            directCallId = direct.callId,
            inviteUserId = inviteUserId,
            inviteName = inviteName,
            apiBaseUrl = apiBaseUrl,
            currentUserId = currentUserId,
            telegramId = host?.telegramId,
        )
    }

    fun merge(context: Context, active: NativeCallScreenSnapshot?, held: NativeCallScreenSnapshot?) {
        // The locale comes from the active screen only, whichever kind of call it is.
        val locale = active?.callMeta?.locale
        val plan = plan(active, held)
        if (plan == null) {
            notice(context, NativeCallL10n.t("Calls can be merged when one of them is a room", locale), isError = true)
            return
        }
        Thread {
            // Any thrown exception becomes the "network" code, so error is null only when invite
            // itself reports success.
            val error = runCatching { invite(plan) }
                .onFailure { Log.w(TAG, "invite failed room=${plan.roomCallId}", it) }
                .getOrElse { "network" }
            Log.i(TAG, "merge room=${plan.roomCallId} direct=${plan.directCallId} error=$error")
            mainHandler.post {
                if (error == null) {
                    notice(
                        context,
                        NativeCallL10n.t("Invitation sent to {name}", locale).replace("{name}", plan.inviteName),
                        isError = false,
                    )
                    // The direct call is ended only after the server confirmed the invite, so a
                    // failed invite leaves both calls running.
                    SozvCallRuntime.endCall(plan.directCallId, "local-merge")
                } else {
                    // Only two server codes get specific text; "network", "http_<status>" and any
                    // other code share the generic message.
                    val message = when (error) {
                        "call_invite_room_full" -> NativeCallL10n.t("The call is full", locale)
                        "call_invite_already_in_call" ->
                            NativeCallL10n.t("{name} is already on the call", locale)
                                .replace("{name}", plan.inviteName)
                        else -> NativeCallL10n.t("Could not invite to the call", locale)
                    }
                    notice(context, message, isError = true)
                }
            }
        }.start()
    }

    /** Null on success, else the server error code (or "http_<status>"). */
    private fun invite(plan: Plan): String? {
        // The room id is URL-encoded as a path segment. Trailing slashes on the base are trimmed,
        // so the path joins with a single slash.
        val url = URL(plan.apiBaseUrl.trimEnd('/') + "/api/calls/" +
            URLEncoder.encode(plan.roomCallId, "UTF-8") + "/invite")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 15_000
        conn.readTimeout = 20_000
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Accept", "application/json")
        // Let the chat kit decorate the request before it is sent.
        SozvChatKit.decorateConnection(conn)
        val body = JSONObject().put("targetUserId", plan.inviteUserId)
        plan.currentUserId?.let { body.put("currentUserId", it) }
        plan.telegramId?.takeIf { it.isNotBlank() }?.let { body.put("telegramId", it) }
        // The writer is closed by use before responseCode is read, so the body is complete when
        // the response is awaited.
        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
        val status = conn.responseCode
        // Non-2xx responses are read from errorStream, which may be null; orEmpty turns that into
        // an empty string.
        val text = (if (status in 200..299) conn.inputStream else conn.errorStream)
            ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        conn.disconnect()
        // An empty or unparseable body becomes an empty object, so a 2xx without "success": true
        // still fails. For example, status 200 with body "ok" returns "http_200".
        val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
        return if (status in 200..299 && json.optBoolean("success", false)) {
            null
        } else {
            json.optString("error").trim().ifEmpty { "http_$status" }
        }
    }

    private fun notice(context: Context, text: String, isError: Boolean) {
        // Notices need an Activity; with any other Context the message is dropped.
        val activity = context as? Activity ?: return
        SozvNotice.show(activity, text, if (isError) SozvNotice.Kind.ERROR else SozvNotice.Kind.PILL)
    }
}
