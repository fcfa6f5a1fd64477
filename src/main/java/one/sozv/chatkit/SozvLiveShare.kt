package one.sozv.chatkit

import kotlin.math.abs
import kotlin.math.max

import org.json.JSONObject

/**
 * A peer's live-location share, optionally with a destination route.
 */
data class SozvLiveShare(
    val userId: Long,
    val lat: Double,
    val lon: Double,
    val heading: Double?,
    val route: Boolean,
    val destLat: Double?,
    val destLon: Double?,
    val etaSeconds: Int?,
    /** Hard end time in ms. Null = the share has no end. */
    val expiresAt: Long?,
    /** Local wall-clock when applied, for client-side ETA countdown. */
    val receivedAt: Long,
) {
    /** Remaining ETA seconds, counted down locally between updates. */
    fun etaRemaining(now: Long = System.currentTimeMillis()): Int? {
        // No ETA in the payload means no countdown, even when a route exists.
        val base = etaSeconds ?: return null
        if (!route) return null
        // Whole seconds, truncated: received at 10_000 ms, now 13_900 ms gives elapsed 3.
        val elapsed = ((now - receivedAt) / 1000L).toInt()
        // Floored at 0, so a passed ETA reads 0 rather than negative; e.g. base 60, elapsed 75
        // gives 0.
        return max(0, base - elapsed)
    }

    /**
     * An expiry exactly equal to now already counts as expired.
     */
    fun isExpired(now: Long = System.currentTimeMillis()): Boolean =
        expiresAt != null && expiresAt <= now

    companion object {
        /** Parse a share payload keyed by `userId`. Null when malformed. */
        fun parse(payload: JSONObject?, now: Long = System.currentTimeMillis()): Pair<Long, SozvLiveShare?>? {
            payload ?: return null
            // A missing or non-positive userId rejects the whole payload (null), unlike `peerId to
            // null`.
            val peerId = payload.optLong("userId", 0L).takeIf { it > 0 } ?: return null
            // active == false means the peer stopped sharing: map them to no share.
            if (payload.has("active") && !payload.optBoolean("active", true)) {
                return peerId to null
            }
            val lat = payload.optDouble("lat", Double.NaN)
            val lon = payload.optDouble("lon", Double.NaN)
            // Missing or non-numeric coordinates come back as NaN and are rejected, as are
            // out-of-range values.
            if (lat.isNaN() || lon.isNaN() || abs(lat) > 90.0 || abs(lon) > 180.0) return null

            val dest = payload.optJSONObject("dest")
            val destLat = dest?.optDouble("lat", Double.NaN)?.takeIf { !it.isNaN() }
            val destLon = dest?.optDouble("lon", Double.NaN)?.takeIf { !it.isNaN() }
            // A route needs both destination coordinates; if only one is present, both are
            // dropped.
            val hasDest = destLat != null && destLon != null

            val share = SozvLiveShare(
                userId = peerId,
                lat = lat,
                lon = lon,
                heading = payload.optDouble("heading", Double.NaN).takeIf { !it.isNaN() },
                route = hasDest,
                destLat = if (hasDest) destLat else null,
                destLon = if (hasDest) destLon else null,
                etaSeconds = if (payload.has("etaSeconds") && !payload.isNull("etaSeconds")) payload.optInt("etaSeconds") else null,
                expiresAt = if (payload.has("expiresAt") && !payload.isNull("expiresAt")) payload.optLong("expiresAt") else null,
                receivedAt = now,
            )
            // Already expired -> nothing to show.
            return peerId to (if (share.isExpired(now)) null else share)
        }
    }
}
