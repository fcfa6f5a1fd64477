package one.sozv.chatkit.call

/**
 * Settings for starting a call.
 *
 * The call id and direction are mandatory — every other field is optional and has
 * a default, so callers can pass `SozvCallStartConfig(callId, outgoing, isVideo)`
 * for the common case and only fill in extras where needed.
 *
 * @property callId The call id (required).
 * @property outgoing `true` for outgoing calls, `false` for incoming.
 * @property isVideo Whether the call is a video call.
 * @property startWithLocalVideo Whether to enable the camera at startup. `null` = "not specified".
 * @property isRoom Whether this is a group call.
 * @property isRoomOrganizer Whether the local user organizes a group call.
 * @property displayName Caller display name.
 * @property avatarUrl Caller avatar URL.
 * @property shareUrl Group share URL.
 * @property localUserId Id of the local user, if known.
 * @property initialTargetPeerId Pre-selected peer.
 * @property locale Language tag.
 * @property presentation In-call appearance. See [SozvCallPresentation].
 * @property holdCurrent Whether to put the currently active call on hold. Default `false`.
 * @property endWhenPeerGone Whether the call is hung up once the peers are gone. Default `true`.
 * @property agentVoice Whether the call runs in assistant mode. Default `false`.
 */
data class SozvCallStartConfig(
    val callId: String,
    val outgoing: Boolean,
    val isVideo: Boolean = false,
    val startWithLocalVideo: Boolean? = null,
    val isRoom: Boolean = false,
    val isRoomOrganizer: Boolean = false,
    val displayName: String? = null,
    val avatarUrl: String? = null,
    val shareUrl: String? = null,
    val localUserId: Long? = null,
    val initialTargetPeerId: String? = null,
    val locale: String? = null,
    val presentation: SozvCallPresentation = SozvCallPresentation(),
    val holdCurrent: Boolean = false,
    val endWhenPeerGone: Boolean = true,
    val agentVoice: Boolean = false,
)
