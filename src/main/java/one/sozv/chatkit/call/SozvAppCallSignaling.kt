package one.sozv.chatkit.call

/**
 * Maps the `call_forbidden:{reason}` payload to a human-readable notice, so raw
 * reason codes never reach the user.
 */
fun callForbiddenNoticeKey(raw: String?): String =
    when (raw?.substringAfter("call_forbidden:", "")) {
        "foreign_user" -> "This call belongs to another account"
        "call_access_denied" -> "This call is for other participants"
        "app_update_required" -> "Update the SozvOne app to make calls"
        "open_room_code_required" -> "Open the room by its link or code to join"
        "session_invalid" -> "Your session has expired. Sign in again"
        "identity_in_use" -> "You are already in this call on another device"
        else -> "No access to this call"
    }

/**
 * Maps a call-start failure to a human-readable notice. Walks the cause chain
 * for an `HttpJsonException` and picks by its response body and status code.
 */
fun callStartFailureNoticeKey(error: Throwable): String {
    // Takes the first HttpJsonException anywhere in the cause chain, so wrapped failures are still
    // recognized.
    val http = generateSequence(error) { it.cause }
        .filterIsInstance<HttpJsonException>()
        .firstOrNull()
    // Without an HttpJsonException the body is empty and the status null, which yields "Couldn't
    // connect the call".
    val body = http?.responseBody.orEmpty()
    // Order matters. Body codes are matched by substring before the 403 fallback, so a 403 whose
    // body holds app_update_required shows the update notice.
    return when {
        "session_invalid" in body || http?.statusCode == 401 ->
            "Your session has expired. Sign in again"
        "not_call_participant" in body || "foreign_user" in body ->
            "This call belongs to another account"
        "app_update_required" in body -> "Update the SozvOne app to make calls"
        http?.statusCode == 403 -> "No access to this call"
        else -> "Couldn't connect the call"
    }
}

/**
 * The host's signed-in session: its [Session.token] authorises the chat sockets.
 */
class SozvAppCallSignaling {
    data class Session(val token: String?)
}
