/*
 * Continues a local offer for one mesh peer. The created description is first set locally; only
 * after that succeeds is it sent to the peer and an unanswered-offer check scheduled.
 */
package one.sozv.chatkit.call

import android.util.Log
import one.sozv.chatkit.call.SozvCallRuntime.CallSession
import one.sozv.chatkit.call.SozvCallRuntime.MeshPeerContext
import one.sozv.chatkit.call.SozvCallRuntime.SimpleSdpObserver
import one.sozv.chatkit.call.SozvCallRuntime.toSozv
import org.webrtc.SessionDescription

class OfferCreateObserver(
    private val context: MeshPeerContext,
    private val session: CallSession,
    private val reason: String
) : SimpleSdpObserver() {
    override fun onCreateSuccess(description: SessionDescription) {
        context.pc.setLocalDescription(object : SimpleSdpObserver() {
            override fun onSetSuccess() {
                // makingOffer is cleared on every outcome here (success, set failure, create
                // failure), so the peer context is never left marked as offering.
                context.makingOffer = false
                session.signaling.sendOffer(context.peerId, description.toSozv())
                Log.i("SozvAndroidNativeMedia", "mesh offer sent callId=${session.callId} peerId=${context.peerId} reason=$reason")
                // The check is scheduled only after the offer was actually sent.
                session.scheduleUnansweredOfferCheck(context)
            }

            // On failure the offer is neither sent nor retried here; only the flag is reset and
            // the error logged.
            override fun onSetFailure(error: String?) {
                context.makingOffer = false
                Log.w("SozvAndroidNativeMedia", "set local offer failed callId=${session.callId} peerId=${context.peerId} error=$error")
            }
        }, description)
    }

    override fun onCreateFailure(error: String?) {
        context.makingOffer = false
        Log.w("SozvAndroidNativeMedia", "create offer failed callId=${session.callId} peerId=${context.peerId} error=$error")
    }
}
