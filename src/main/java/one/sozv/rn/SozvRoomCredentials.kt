/*
 * Turns a room link into the API origin, room token, participant token and optional role needed to
 * join a call. parse returns null when the link is blank or unparsable, or has no scheme or
 * authority. It also returns null when no non-blank participant token is found or no room token
 * can be resolved.
 */
package one.sozv.rn

import android.net.Uri

data class SozvRoomCredentials(
    val apiBaseUrl: String,
    val roomToken: String,
    val participantToken: String,
    val role: String?,
) {
    companion object {
        fun parse(
            roomUrl: String?,
            roomToken: String? = null,
        ): SozvRoomCredentials? {
            val raw = roomUrl?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            val uri = runCatching { Uri.parse(raw) }.getOrNull() ?: return null
            val scheme = uri.scheme ?: return null
            val authority = uri.encodedAuthority ?: return null
            // The first present parameter wins, even if it is blank.
            val token =
                (
                    uri.getQueryParameter("token")
                        ?: uri.getQueryParameter("participant_token")
                        ?: uri.getQueryParameter("participantToken")
                )
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?: return null

            // Takes the first segment after "/room/" or "/rooms/", in any letter case; for
            // example, "/Rooms/ab%20c/join" gives "ab c" after decoding.
            val pathRoomToken =
                Regex(
                    "/rooms?/([^/?#]+)",
                    RegexOption.IGNORE_CASE,
                ).find(uri.encodedPath.orEmpty())?.groupValues?.getOrNull(1)?.let {
                    Uri.decode(it)
                }
            // A non-blank roomToken argument overrides the one found in the path.
            val resolvedRoomToken =
                roomToken?.trim()?.takeIf { it.isNotEmpty() } ?: pathRoomToken
                    ?: return null
            // The base URL keeps only the scheme and encoded authority, dropping path and query.
            // Any role other than exactly "caller" or "callee" becomes null.
            return SozvRoomCredentials(
                apiBaseUrl = "$scheme://$authority",
                roomToken = resolvedRoomToken,
                participantToken = token,
                role = uri.getQueryParameter("role")?.trim()?.takeIf { it == "caller" || it == "callee" },
            )
        }
    }
}
