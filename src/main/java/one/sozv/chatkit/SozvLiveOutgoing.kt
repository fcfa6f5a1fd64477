package one.sozv.chatkit

/** The local user's outgoing live-location share. */
data class SozvLiveOutgoing(
    val route: Boolean,
    val destLat: Double?,
    val destLon: Double?,
    val expiresAt: Long?,
    val startedAt: Long,
    val lat: Double?,
    val lon: Double?,
    val etaSeconds: Int?,
)
