package one.sozv.chatkit.call

import java.util.concurrent.atomic.AtomicReference

import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpSender

/**
 * Bundles the native media handles, the peer connection and its listeners prepared
 * ahead of answering an incoming offer, so they can be handed over as one value.
 */
internal class SozvWarmMedia(
    val media: SozvCallRuntime.NativeMediaFactory,
    val audioSource: AudioSource,
    val audioTrack: AudioTrack,
    val iceServers: List<PeerConnection.IceServer>,
    val pc: PeerConnection,
    val audioSender: RtpSender?,
    val observer: SozvForwardingPeerObserver,
    val record: SozvForwardingRecordListener,
    val levelGate: AtomicReference<() -> Boolean>,
    val gather: SozvEarlyOfferGather,
    val decision: SozvEarlyOfferGather.Decision
)
