/*
 * Answers a remote offer once it has been applied. Queued candidates are flushed and local senders
 * ensured, then an answer is created and set locally, and it is sent only after setting succeeds.
 */
package one.sozv.chatkit.call

import android.util.Log
import one.sozv.chatkit.call.SozvCallRuntime.CallSession
import one.sozv.chatkit.call.SozvCallRuntime.MeshPeerContext
import one.sozv.chatkit.call.SozvCallRuntime.SimpleSdpObserver
import one.sozv.chatkit.call.SozvCallRuntime.toSozv
import org.webrtc.SessionDescription

class RemoteOfferObserver(
    private val context: MeshPeerContext,
    private val session: CallSession,
    private val remotePeerId: String
) : SimpleSdpObserver() {
    override fun onSetSuccess() {
        context.didSetRemoteDescription = true
        session.flushRemoteCandidates(context)
        // Senders are ensured before createAnswer so that the generated answer can include the
        // local tracks.
        session.ensureLocalMediaSenders(context)
        // Create and set failures fall through to SimpleSdpObserver's own handlers, so this class
        // neither logs them nor sends anything.
        context.pc.createAnswer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(description: SessionDescription) {
                context.pc.setLocalDescription(object : SimpleSdpObserver() {
                    override fun onSetSuccess() {
                        session.signaling.sendAnswer(remotePeerId, description.toSozv())
                        Log.i("SozvAndroidNativeMedia", "mesh answer sent callId=${session.callId} peerId=$remotePeerId")
                    }
                }, description)
            }
        }, session.mediaConstraints(true))
    }
}
