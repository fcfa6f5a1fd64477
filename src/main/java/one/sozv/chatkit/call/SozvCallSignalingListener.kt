/*
 * Events the transport delivers to the call runtime after connect: membership, per-peer SDP and
 * ICE, status, errors and call end. Group media, hold, media state and peer-closed default to
 * no-ops.
 */
package one.sozv.chatkit.call

interface SozvCallSignalingListener {
    fun onJoined(localPeerId: String)

    fun onParticipants(participants: List<SozvCallParticipant>)

    /**
     * shouldOffer tells the local side whether it creates the offer for this peer.
     */
    fun onPeerReady(peerId: String, shouldOffer: Boolean)

    fun onRemoteOffer(peerId: String, description: SozvSessionDescription)

    fun onRemoteAnswer(peerId: String, description: SozvSessionDescription)

    fun onRemoteIce(peerId: String, candidate: SozvIceCandidate)

    fun onGroupMedia(selfHeld: Boolean, silencedPeers: Set<String>) {}

    fun onRemoteHold(held: Boolean, peerId: String?, userId: String?) {}

    fun onRemoteMediaState(peerId: String?, userId: String?, micAvailable: Boolean, reason: String?) {}

    fun onPeerLeft(peerId: String)

    fun onPeerClosed(peerId: String) {}

    fun onStatus(status: SozvCallStatus, raw: String?)

    fun onError(error: SozvCallSignalingError)

    fun onEnded(reason: SozvCallEndReason, raw: String?)
}
