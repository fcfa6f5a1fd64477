/*
 * Watches a remote video track on behalf of one mesh peer and reports that peer to the session
 * once real video arrives. The flag is passed in, so any probes given the same flag report at most
 * once between them.
 */
package one.sozv.chatkit.call

import java.util.concurrent.atomic.AtomicBoolean
import one.sozv.chatkit.call.SozvCallRuntime.CallSession
import one.sozv.chatkit.call.SozvCallRuntime.CallSession.MeshPeerObserver
import one.sozv.chatkit.call.SozvCallRuntime.mainHandler
import org.webrtc.MediaStreamTrack
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

// One-shot sink: detaches itself after the first non-trivial remote frame and reports it.
class FrameProbe(
    private val seen: AtomicBoolean,
    private val session: CallSession,
    private val observer: MeshPeerObserver,
    private val track: MediaStreamTrack
) : VideoSink {
    override fun onFrame(frame: VideoFrame) {
        // Frames two pixels or less on a side are ignored, and compareAndSet lets only the first
        // qualifying frame through even if more frames arrive before the sink is removed.
        if (frame.buffer.width > 2 && frame.buffer.height > 2 && seen.compareAndSet(false, true)) {
            mainHandler.post {
                // The cast and removal are wrapped, so the frame is still reported even if this
                // step throws.
                runCatching { (track as VideoTrack).removeSink(this) }
                session.markRemoteVideoFrame(observer.peerId)
            }
        }
    }
}
