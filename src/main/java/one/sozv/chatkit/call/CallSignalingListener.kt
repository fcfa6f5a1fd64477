/*
 * Turns signaling callbacks into call session work, moving each one onto the session's media
 * thread before it touches session state. Most events go straight to a session handler. Peer
 * closure, group media, remote mic state and errors are handled here: per-peer bookkeeping is
 * cleared, audio is switched or mic state republished only on a real change, and fatal errors stop
 * the call. Screen store updates are posted to the main thread.
 */
package one.sozv.chatkit.call

import android.util.Log
import one.sozv.chatkit.call.SozvCallRuntime.CallSession
import one.sozv.chatkit.call.SozvCallRuntime.mainHandler

class CallSignalingListener(
    private val session: CallSession
) : SozvCallSignalingListener {
    override fun onJoined(localPeerId: String) {
        session.onMediaThread {
            session.joinedSignalingRoom = true
            session.updateScreenFromState()
            Log.i("SozvAndroidNativeMedia", "joined callId=${session.callId} peerId=$localPeerId")
        }
    }

    override fun onParticipants(participants: List<SozvCallParticipant>) {
        session.onMediaThread { session.handleParticipants(participants) }
    }

    override fun onPeerReady(peerId: String, shouldOffer: Boolean) {
        session.onMediaThread { session.handlePeerReady(peerId, shouldOffer) }
    }

    override fun onPeerLeft(peerId: String) {
        session.onMediaThread { session.handlePeerLeft(peerId) }
    }

    override fun onRemoteOffer(peerId: String, description: SozvSessionDescription) {
        session.onMediaThread { session.handleRemoteOffer(peerId, description) }
    }

    override fun onRemoteAnswer(peerId: String, description: SozvSessionDescription) {
        session.onMediaThread { session.handleRemoteAnswer(peerId, description) }
    }

    override fun onRemoteIce(peerId: String, candidate: SozvIceCandidate) {
        session.onMediaThread { session.handleRemoteIce(peerId, candidate) }
    }

    override fun onStatus(status: SozvCallStatus, raw: String?) {
        session.onMediaThread { session.handleStatus(status, raw) }
    }

    override fun onEnded(reason: SozvCallEndReason, raw: String?) {
        session.onMediaThread { session.handleEnded(reason, raw) }
    }

    override fun onRemoteHold(held: Boolean, peerId: String?, userId: String?) {
        session.onMediaThread {
            // Remote hold only changes the screen extras; no audio track is enabled or disabled
            // here.
            mainHandler.post { NativeCallScreenStore.updateCallExtras(session.callId) { it.copy(held = held) } }
        }
    }

    override fun onPeerClosed(peerId: String) {
        session.onMediaThread {
            // Every per-peer record is dropped before the connection is closed, so no stale role,
            // metadata or left-state survives for a peer id that rejoins.
            session.leftPeers.remove(peerId)
            session.peerGone.back(peerId)
            session.peerOfferRole.remove(peerId)
            session.participantMetadataByPeerId.remove(peerId)
            // Mic state is republished only when this peer was actually recorded as having no mic.
            if (session.peersWithoutMic.remove(peerId)) session.publishPeerMicState()
            session.closePeer(peerId, "group_left")
            // The first remaining peer key becomes the target; with no peers left, null is passed.
            session.updateTargetPeer(session.peers.keys.firstOrNull())
            session.updateScreenFromState()
        }
    }

    override fun onGroupMedia(selfHeld: Boolean, silencedPeers: Set<String>) {
        session.onMediaThread {
            // The comparison runs before assignment, and the set is compared by content; the new
            // values are stored even when nothing changed.
            val changed = session.groupHeld != selfHeld || session.groupSilenced != silencedPeers
            session.groupHeld = selfHeld
            session.groupSilenced = silencedPeers
            if (!changed) return@onMediaThread
            Log.i("SozvAndroidNativeMedia", "group media callId=${session.callId} selfHeld=$selfHeld silenced=$silencedPeers")
            // The local mic stays on only when not muted, not held and not group-held; for example
            // muted=false, held=false, selfHeld=true disables it.
            session.audioTrack?.setEnabled(!session.muted && !session.held && !session.groupHeld)
            session.peers.values.forEach { context ->
                runCatching {
                    session.setRemoteAudioEnabled(
                        context,
                        !session.held && !session.groupHeld && context.peerId !in session.groupSilenced
                    )
                }
            }
        }
    }

    override fun onRemoteMediaState(peerId: String?, userId: String?, micAvailable: Boolean, reason: String?) {
        session.onMediaThread {
            // The key falls back from the peer id to "user:<id>" and then to "remote", so reports
            // without ids still share one entry.
            val key = when {
                peerId != null -> peerId
                userId != null -> "user:$userId"
                else -> "remote"
            }
            // add and remove report whether the set changed, so repeated reports of the same mic
            // state do not republish.
            val changed = if (micAvailable) session.peersWithoutMic.remove(key) else session.peersWithoutMic.add(key)
            Log.i(
                "SozvAndroidNativeMedia",
                "peer media state callId=${session.callId} peer=$key mic=${
                    if (micAvailable) "ok" else "unavailable"
                } reason=$reason"
            )
            if (changed) session.publishPeerMicState()
        }
    }

    override fun onError(error: SozvCallSignalingError) {
        session.onMediaThread {
            // Only fatal errors end the call, with reason "error-<code>"; non-fatal ones are just
            // logged.
            if (error.fatal) {
                Log.w("SozvAndroidNativeMedia", "signaling fatal error callId=${session.callId} code=${error.code} message=${error.message}", error.cause)
                session.stop("error-${error.code}")
            } else {
                Log.w("SozvAndroidNativeMedia", "signaling error callId=${session.callId} code=${error.code} message=${error.message}", error.cause)
            }
        }
    }
}
