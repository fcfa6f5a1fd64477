/*
 * Carries an early offer for one mesh peer through its first steps: the created offer is applied
 * as the local description, then gathering is timed and handed to the session to wait on. A
 * failure in either step ends in failEarlyOffer, and all session updates run on the signaling
 * handler.
 */
package one.sozv.chatkit.call

import android.os.SystemClock
import org.webrtc.SessionDescription

internal class EarlyOfferLocalSdpObserver(
    private val session: SozvCallRuntime.CallSession,
    private val context: SozvCallRuntime.MeshPeerContext,
    private val early: SozvVoiceMediaSignaling,
) : SozvCallRuntime.SimpleSdpObserver() {
    override fun onCreateSuccess(description: SessionDescription) {
        context.pc.setLocalDescription(
            object : SozvCallRuntime.SimpleSdpObserver() {
                override fun onSetSuccess() {
                    // The start time is read here, before posting, so queued handler work does not
                    // shift it.
                    val gather = SozvEarlyOfferGather(SystemClock.elapsedRealtime())
                    session.signalingHandler.post {
                        context.makingOffer = false
                        context.earlyGather = gather
                        session.waitEarlyGathering(early, context, "own")
                    }
                }

                override fun onSetFailure(error: String?) {
                    super.onSetFailure(error)
                    session.signalingHandler.post { session.failEarlyOffer(early, context) }
                }
            },
            description,
        )
    }

    override fun onCreateFailure(error: String?) {
        super.onCreateFailure(error)
        session.signalingHandler.post { session.failEarlyOffer(early, context) }
    }
}
