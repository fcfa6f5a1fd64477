/*
 * Gives the peer connection one fixed observer whose real receiver can be attached, swapped or
 * detached at any time by assigning target. Each callback reads target once through a safe call,
 * so a swap takes effect from the next callback on. ICE-gathering changes are the only callbacks
 * that also reach a separate hook, onGathering.
 */
package one.sozv.chatkit.call

import org.webrtc.CandidatePairChangeEvent
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.IceCandidateErrorEvent
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver

/**
 * PeerConnection.Observer that forwards every callback to [target]. While
 * [target] is null, callbacks are dropped.
 */
internal class SozvForwardingPeerObserver : PeerConnection.Observer {
    /**
     * Volatile so that a target assigned on one thread is seen without locking by whichever thread
     * delivers the peer-connection callbacks.
     */
    @Volatile
    var target: PeerConnection.Observer? = null

    /** Optional hook notified of ICE-gathering changes before [target]. */
    @Volatile
    var onGathering: ((PeerConnection.IceGatheringState?) -> Unit)? = null

    override fun onSignalingChange(state: PeerConnection.SignalingState?) {
        target?.onSignalingChange(state)
    }

    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
        target?.onIceConnectionChange(state)
    }

    override fun onStandardizedIceConnectionChange(state: PeerConnection.IceConnectionState?) {
        target?.onStandardizedIceConnectionChange(state)
    }

    override fun onConnectionChange(state: PeerConnection.PeerConnectionState?) {
        target?.onConnectionChange(state)
    }

    override fun onIceConnectionReceivingChange(receiving: Boolean) {
        target?.onIceConnectionReceivingChange(receiving)
    }

    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {
        // The hook runs first, so its gathering bookkeeping is done before target reacts to the
        // same state; an exception thrown by the hook propagates and target is not called.
        onGathering?.invoke(state)
        target?.onIceGatheringChange(state)
    }

    override fun onIceCandidate(candidate: IceCandidate?) {
        // Candidates pass through unchanged, including null, so target must handle a null
        // candidate itself.
        target?.onIceCandidate(candidate)
    }

    override fun onIceCandidateError(event: IceCandidateErrorEvent?) {
        target?.onIceCandidateError(event)
    }

    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {
        target?.onIceCandidatesRemoved(candidates)
    }

    override fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent?) {
        target?.onSelectedCandidatePairChanged(event)
    }

    override fun onAddStream(stream: MediaStream?) {
        target?.onAddStream(stream)
    }

    override fun onRemoveStream(stream: MediaStream?) {
        target?.onRemoveStream(stream)
    }

    override fun onDataChannel(dataChannel: DataChannel?) {
        target?.onDataChannel(dataChannel)
    }

    override fun onRenegotiationNeeded() {
        target?.onRenegotiationNeeded()
    }

    override fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) {
        target?.onAddTrack(receiver, mediaStreams)
    }

    override fun onRemoveTrack(receiver: RtpReceiver?) {
        target?.onRemoveTrack(receiver)
    }

    override fun onTrack(transceiver: RtpTransceiver?) {
        target?.onTrack(transceiver)
    }
}
