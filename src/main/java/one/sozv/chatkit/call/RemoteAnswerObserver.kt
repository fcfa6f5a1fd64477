/*
 * Runs after a remote answer has been applied: it marks the remote description set, releases
 * queued ICE candidates, reports the media connected and refreshes the call screen.
 */
package one.sozv.chatkit.call

import android.util.Log
import one.sozv.chatkit.call.SozvCallRuntime.CallSession
import one.sozv.chatkit.call.SozvCallRuntime.MeshPeerContext
import one.sozv.chatkit.call.SozvCallRuntime.SimpleSdpObserver

class RemoteAnswerObserver(
    private val context: MeshPeerContext,
    private val session: CallSession,
    private val remotePeerId: String
) : SimpleSdpObserver() {
    override fun onSetSuccess() {
        context.didSetRemoteDescription = true
        // Any nonzero earlyOffer state is moved to 3; zero is left as it is.
        if (context.earlyOffer != 0) context.earlyOffer = 3
        // The flag is set before the flush, so the flush sees the remote description as present.
        session.flushRemoteCandidates(context)
        session.signaling.reportMediaConnected(remotePeerId)
        session.updateScreenFromState()
        session.voiceMedia?.mediaMark("answer")
        Log.i("SozvAndroidNativeMedia", "mesh answer applied callId=${session.callId} peerId=$remotePeerId")
    }
}
