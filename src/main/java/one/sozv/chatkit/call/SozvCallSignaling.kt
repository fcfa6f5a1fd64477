/*
 * Transport contract the call runtime uses to join, fetch ICE servers and exchange offers, answers
 * and candidates per peer; moderation, connection reports, hold and media state default to no-ops,
 * so an implementation may leave them out.
 */
package one.sozv.chatkit.call

import org.json.JSONException
import java.io.IOException

interface SozvCallSignaling {
    val localPeerId: String
    val moderation: SozvCallModeration? get() = null

    fun connect(listener: SozvCallSignalingListener)

    @Throws(IOException::class, JSONException::class)
    fun fetchIceServers(): List<SozvIceServer>

    fun sendOffer(peerId: String, description: SozvSessionDescription)

    fun sendAnswer(peerId: String, description: SozvSessionDescription)

    fun sendIce(peerId: String, candidate: SozvIceCandidate)

    fun leave(reason: String)

    fun reportMediaConnected(peerId: String) {}

    @Throws(JSONException::class)
    fun sendHold(held: Boolean) {}

    fun sendMediaState(state: SozvLocalMediaState) {}

    companion object {
        const val REMOTE_PEER_ID = "remote"
    }
}
