package one.sozv.chatkit

import android.graphics.Bitmap

/**
 * A peer sharing live location. [avatar] is optional; it is null when
 * no image is available for the peer.
 */
data class SozvLivePerson(
    val id: String,
    val name: String,
    val lat: Double,
    val lon: Double,
    val avatar: Bitmap?,
)
