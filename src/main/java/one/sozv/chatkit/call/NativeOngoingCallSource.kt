package one.sozv.chatkit.call

import one.sozv.chatkit.SozvCallTalkLevel
import one.sozv.chatkit.SozvHeldCall
import one.sozv.chatkit.SozvNotice
import one.sozv.chatkit.SozvOngoingCall
import one.sozv.chatkit.SozvOngoingCallSource
import one.sozv.chatkit.voice.SozvAgentVoice
import org.webrtc.VideoSink

/** `SozvOngoingCallSource` backed by the native call state. */
object NativeOngoingCallSource : SozvOngoingCallSource {
    override val canOpenDialog: Boolean get() = SozvCallKit.host.canOpenChat
    override val canSwapHeld: Boolean get() = true
    override val canToggleSpeaker: Boolean get() = true
    override val canRenderVideo: Boolean get() = true

    /**
     * Keyed by the caller's listener so removeListener can find the wrapper that was registered
     * with NativeOngoingCall. Both maps are only touched inside synchronized blocks.
     */
    private val wrappers = HashMap<(SozvOngoingCall?) -> Unit, (NativeCallScreenSnapshot?) -> Unit>()
    fun snapshot(): NativeCallScreenSnapshot? = NativeOngoingCall.currentNativeMedia()

    private fun NativeCallScreenSnapshot.toOngoingCall(): SozvOngoingCall {
        // A call the talk-time tracker already timed counts as connected.
        val effectivelyConnected = isConnected || NativeOngoingCall.talkSinceElapsedMs(callId) != null
        return SozvOngoingCall(
            callId = callId, callerName = callerName, isIncoming = isIncoming,
            isConnected = effectivelyConnected,
            elapsedSeconds = NativeOngoingCall.elapsedSeconds(this),
            isMuted = isMuted, isVideoEnabled = isLocalVideoEnabled, callerAvatarUrl = callerAvatarUrl,
            // The room code, only when this is a public room call.
            roomCode = chat?.roomCode?.takeIf { isPublicRoom },
            isSpeakerOn = isSpeaker,
            heldCall = heldForStrip(this),
            hasRemoteVideo = hasRemoteVideo,
            aiAnalysis = presentation.aiAnalysis,
            agentTranscript = presentation.agent != null,
        )
    }

    /// The held call to show on the top strip, or null when there is none or it is this call.
    private fun heldForStrip(snap: NativeCallScreenSnapshot): SozvHeldCall? {
        // Reading the held call id may throw; a failure counts as no held call.
        val heldId = runCatching { SozvCallRuntime.heldCallId() }.getOrNull()?.trim()?.ifEmpty {
            null
        } ?: return null
        // A held id naming the shown call itself is not a second call, so no strip is shown.
        if (heldId == snap.callId.trim()) return null
        // Only a held snapshot or held state naming that exact call is used.
        val pinned = NativeCallScreenStore.heldSnapshot()?.takeIf { it.callId.trim() == heldId }
        val held = snap.heldCall?.takeIf { it.callId.trim() == heldId }
        // Display name from the held state, else from the held snapshot.
        val name = held?.name ?: pinned?.callerName ?: return null
        val room = when {
            held != null -> held.isRoom
            pinned != null -> pinned.isPublicRoom
            else -> false
        }
        // Mergeable when exactly one of the two calls is a room.
        return SozvHeldCall(heldId, name, room != snap.isPublicRoom)
    }

    override fun current(): SozvOngoingCall? = snapshot()?.toOngoingCall()

    override fun addListener(listener: (SozvOngoingCall?) -> Unit) {
        // The snapshot argument is ignored. current() rebuilds the whole call, so the held strip
        // and talk-time state are refreshed too.
        val wrapper: (NativeCallScreenSnapshot?) -> Unit = { listener(current()) }
        // Adding the same listener again replaces its wrapper and unregisters the old one, so one
        // listener never gets two callbacks.
        synchronized(wrappers) { wrappers.put(listener, wrapper) }?.let(NativeOngoingCall::removeListener)
        NativeOngoingCall.addListener(wrapper)
    }

    override fun removeListener(listener: (SozvOngoingCall?) -> Unit) {
        synchronized(wrappers) { wrappers.remove(listener) }
            ?.let(NativeOngoingCall::removeListener)
    }

    override fun toggleMute(context: android.content.Context, callId: String) {
        SozvCallKit.host.onControlAction(context, "toggle-mute", callId)
    }

    override fun end(context: android.content.Context, callId: String) {
        SozvCallKit.host.onControlAction(context, "end", callId)
    }

    override fun open(context: android.content.Context, callId: String) {
        restoreCallScreen(context, callId)
    }

    /**
     * Expands the agent voice call when it is that call; otherwise restores the stored call
     * screen, reports the result to the host and relaunches the screen when restored.
     */
    fun restoreCallScreen(context: android.content.Context, callId: String) {
        if (SozvAgentVoice.expandCall(context, callId)) return
        val mediaSnapshot = NativeOngoingCall.currentNativeMedia()?.takeIf { it.callId == callId }
        // The call counts as restored if the store already holds this call, or if the live media
        // snapshot for this exact call id could be restored into the store. A snapshot for another
        // call is never restored.
        val restored = (NativeCallScreenStore.current()?.callId == callId) ||
            mediaSnapshot?.let(NativeCallScreenStore::restore) == true
        SozvCallKit.host.onScreenRestored(callId, restored)
        // The screen is relaunched only when the store holds this call; the host is told either
        // way.
        if (restored) SozvCallKit.launchCallScreen(context, callId)
    }

    override fun openDialog(context: android.content.Context, callId: String) {
        SozvCallKit.host.onOpenChat(context, callId)
    }

    override fun toggleVideo(context: android.content.Context, callId: String) {
        SozvCallKit.host.onControlAction(context, "toggle-video", callId)
    }

    // Audio routes get the tap first; otherwise the host toggles the speaker.
    override fun toggleSpeaker(context: android.content.Context, callId: String) {
        if (SozvAudioRoutes.tap(context, callId)) return
        SozvCallKit.host.onControlAction(context, "toggle-speaker", callId)
    }

    override fun swapHeld(context: android.content.Context, callId: String) {
        SozvCallKit.host.onControlAction(context, "hold-swap", callId)
    }

    // Merging needs one of the calls to be a room; otherwise the user is told why.
    override fun mergeHeld(context: android.content.Context, callId: String) {
        // Mergeability comes from a fresh current(), not from what the caller last saw. Without an
        // Activity no notice is shown, but the merge is still refused.
        if (current()?.heldCall?.canMerge != true) {
            (context as? android.app.Activity)?.let {
                SozvNotice.show(
                    it,
                    NativeCallL10n.t("Calls can be merged when one of them is a room"),
                    SozvNotice.Kind.ERROR,
                )
            }
            return
        }
        SozvCallKit.host.onControlAction(context, "hold-merge", callId)
    }

    // Attaches only while the call screen isn't showing this call itself, and only for the
    // current call.
    override fun attachVideo(callId: String, remote: VideoSink, local: VideoSink?) {
        // This keeps the same renderers from being attached a second time while the full call
        // screen already renders this call.
        if (NativeCallActivity.isShowingCall(callId)) return
        if (snapshot()?.callId != callId) return
        SozvCallRuntime.attachRenderers(callId, remote, local)
    }

    override fun detachVideo(callId: String, remote: VideoSink, local: VideoSink?) {
        SozvCallRuntime.detachRenderers(callId, remote, local)
    }

    override fun latestTalkLevel(): SozvCallTalkLevel? =
        NativeCallTalkLevels.latest?.let { SozvCallTalkLevel(it.them, it.me) }

    // The retained talk levels of [callId].
    override fun recentTalkLevels(callId: String): List<SozvCallTalkLevel> =
        NativeCallTalkLevels.history(callId).map { SozvCallTalkLevel(it.them, it.me) }

    private val levelWrappers =
        HashMap<(SozvCallTalkLevel?) -> Unit, (NativeCallTalkLevel) -> Unit>()

    override fun addTalkLevelListener(listener: (SozvCallTalkLevel?) -> Unit) {
        val wrapper: (NativeCallTalkLevel) -> Unit =
            { listener(SozvCallTalkLevel(it.them, it.me)) }
        // As with call listeners, re-adding a listener replaces its earlier wrapper.
        synchronized(levelWrappers) { levelWrappers.put(listener, wrapper) }
            ?.let(NativeCallTalkLevels::removeListener)
        NativeCallTalkLevels.addListener(wrapper)
    }

    override fun removeTalkLevelListener(listener: (SozvCallTalkLevel?) -> Unit) {
        synchronized(levelWrappers) { levelWrappers.remove(listener) }
            ?.let(NativeCallTalkLevels::removeListener)
    }
}
