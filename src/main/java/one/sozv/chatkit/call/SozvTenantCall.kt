/*
 * Runs one tenant call at a time on the native call screen. It covers outgoing dialing, incoming
 * ringing and live runtime sessions, including agent voice calls, plus a held call and a second
 * incoming call offered over an agent call. The public entry points all call prepare first, which
 * installs TenantHost as the call kit's host. They then update a shared set of volatile fields
 * (call/callId/ringing for the current call, dialingId for an unconnected dial, held/heldId and
 * offer/offerId for the two-call case) and drive NativeCallScreenStore and SozvCallRuntime from
 * them. TenantHost sends screen actions and runtime end and swap notices back into the same
 * fields. finish clears the current call, runs the host's callback and rings any pending offer as
 * a fresh incoming call.
 */
package one.sozv.chatkit.call

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import one.sozv.chatkit.NativeDirectChatScreenStore
import one.sozv.chatkit.SozvAgentStrings
import one.sozv.chatkit.SozvChatArgs
import one.sozv.chatkit.SozvChatKit
import one.sozv.chatkit.SozvHostCallStrip
import one.sozv.chatkit.voice.SozvAgentVoice
import one.sozv.chatkit.voice.SozvAgentVoicePrewarm
import org.json.JSONObject

object SozvTenantCall {
    private const val TAG = "SozvTenantCall"

    /**
     * Screen action that onScreenAction matches in order to run the host action offered on the
     * unanswered note.
     */
    const val UNANSWERED_ACTION = "unanswered-action"

    // Native call ids of tenant calls are "tenant-" + the trimmed room token.
    private const val CALL_ID_PREFIX = "tenant-"

    /**
     * Example: token "  abc " gives "tenant-abc". Tokens that differ only in outer whitespace map
     * to the same id, so present and showIncoming treat them as the same call.
     */
    @JvmStatic
    fun callIdFor(roomToken: String): String = CALL_ID_PREFIX + roomToken.trim()

    // Host callbacks registered for a call.
    private class Pending(
        val args: SozvTenantCallArgs,
        val onOpenChat: Runnable?,
        val onEnded: Runnable?,
        val onDeclined: Runnable?,
        val onAccepted: Runnable? = null,
        val onCallBack: Runnable? = null,
    )

    /**
     * Application context stored by prepare. finish and showUnanswered use it when they have no
     * context of their own, and it stays null until the first prepare.
     */
    @Volatile private var appContext: Context? = null

    // The current call (ringing or live).
    @Volatile private var call: Pending? = null
    /**
     * Id of `call`. It is cleared only by finish, and it is switched by answerOffer and the hold
     * bookkeeping in TenantHost.
     */
    @Volatile private var callId: String? = null
    /**
     * True only between showIncoming and accept, decline or dismissal. While it is true no runtime
     * session has been started for callId.
     */
    @Volatile private var ringing: Boolean = false
    // Tenant-room standby monitor; dismisses a stale incoming presentation.
    @Volatile private var ringWatch: SozvTenantTransport? = null
    // Host action offered on the unanswered note.
    @Volatile private var unansweredAction: Runnable? = null
    // A call held when a second incoming call was accepted; resumed when the
    // active call ends.
    @Volatile private var held: Pending? = null
    /**
     * Id of `held`. Both are set by answerOffer and onRuntimeCallsChanged and cleared when the
     * held call resumes or drops.
     */
    @Volatile private var heldId: String? = null
    // A second incoming call shown as a sheet over the active agent call.
    @Volatile private var offer: Pending? = null
    /**
     * Id of the offered call; the pending offer is rung again by finish if the active call
     * resolves first.
     */
    @Volatile private var offerId: String? = null
    // The locally dialing outgoing call, not yet connected.
    @Volatile private var dialingId: String? = null
    /**
     * Host callback run when the dial is cancelled from the screen or through end(). It is not run
     * by failDialing.
     */
    @Volatile private var dialingCancel: Runnable? = null

    @JvmStatic
    @Volatile
    var groupDirectory: SozvGroupDirectoryProvider? = null

    @JvmStatic
    @Volatile
    var onGroupStateChanged: ((SozvGroupStateSnapshot) -> Unit)? = null

    /**
     * Posts socket events, peer context, snippets, refusals, pending offers and off-main host
     * callbacks onto the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * True from presentDialing until connectDialing, failDialing or a cancel clears dialingId.
     */
    @JvmStatic
    val isDialing: Boolean
        get() = dialingId != null

    // Reason the runtime gave when the last call ended.
    @Volatile
    internal var lastEndReason: String? = null
        /**
         * Written only by TenantHost.onRuntimeEnded, so it keeps the reason of the most recent
         * runtime end of any call, held ones included.
         */
        private set

    @JvmStatic
    @JvmOverloads
    fun present(
        context: Context,
        args: SozvTenantCallArgs,
        onOpenChat: Runnable? = null,
        onEnded: Runnable? = null,
        onCallBack: Runnable? = null,
    ): String {
        // Trimmed token id, so re-presenting the same room with extra whitespace still hits the
        // live-call shortcut below.
        val id = callIdFor(args.roomToken)
        prepare(context)
        // Re-presenting the call that is already live only refreshes its callbacks and
        // re-shows its screen instead of restarting the runtime.
        if (callId == id && SozvCallRuntime.hasActiveCall(id)) {
            SozvAgentVoice.takeOver(id)
            // onDeclined and onAccepted are dropped because a presented call never rings.
            call = Pending(args, onOpenChat, onEnded, null, null, onCallBack)
            expand(context)
            return id
        }
        // The old call is captured before it is overwritten so that its host can be told. A call
        // with the same id is not treated as superseded.
        val previous = if (call != null && callId != null && callId != id) call else null
        call = Pending(args, onOpenChat, onEnded, null, null, onCallBack)
        callId = id
        // present starts the runtime directly, so there is no ringing phase and no ring watch.
        ringing = false
        unansweredAction = null
        // The runtime starts before the screen is launched, so the screen opens on a started
        // session.
        startRuntime(context, id, args)
        SozvCallKit.launchCallScreen(context, id)
        // The superseded call's host is told only after the new call has started.
        previous?.onEnded?.let { runCallback(it, "onEnded(superseded)") }
        return id
    }

    @JvmStatic
    @JvmOverloads
    fun presentDialing(
        context: Context,
        display: Map<String, Any?>,
        onCancel: Runnable? = null,
    ): String {
        prepare(context)
        // A repeat presentDialing while a dial is in progress only swaps the cancel callback and
        // re-raises the screen, returning the same id.
        val dialingNow = dialingId
        if (dialingNow != null) {
            dialingCancel = onCancel
            SozvCallKit.launchCallScreen(context, dialingNow)
            return dialingNow
        }
        // Parsing happens before any state changes, so a bad map throws IllegalArgumentException
        // and leaves the current call untouched.
        val args = SozvTenantCallArgs.fromMap(SozvTenantDialing.displayMap(display))
            ?: throw IllegalArgumentException("presentDialing: display map is not call args")
        // A held call cannot outlive a new dial, so it is ended with reason "superseded-held".
        heldId?.let { SozvCallRuntime.endCall(it, "superseded-held") }
        // dialingId is null at this point, so end() declines a ringing call or hangs up a live one
        // before the dial starts.
        if (currentCallId != null) {
            end()
        }
        // A dial has no runtime session yet; only an outgoing (incoming = false) snapshot is shown
        // under a fresh id.
        val id = SozvTenantDialing.newId()
        dialingId = id
        dialingCancel = onCancel
        NativeCallScreenStore.show(screenSnapshot(id, args, incoming = false))
        SozvCallKit.launchCallScreen(context, id)
        return id
    }

    @JvmStatic
    @JvmOverloads
    fun connectDialing(
        context: Context,
        dialingId: String,
        args: SozvTenantCallArgs,
        onOpenChat: Runnable? = null,
        onEnded: Runnable? = null,
        onCallBack: Runnable? = null,
    ): String? {
        // Any outcome other than CONNECT, for example after the dial was cancelled or failed,
        // returns null without touching state.
        if (SozvTenantDialing.onConnect(this.dialingId, dialingId) != SozvTenantDialing.Connect.CONNECT) {
            Log.i(TAG, "connectDialing: $dialingId is not dialing any more")
            return null
        }
        // From here on the call is keyed by the room token, not by the dialing id.
        val id = callIdFor(args.roomToken)
        // Carry the dialing screen over to the connected call's id.
        NativeCallScreenStore.current()?.takeIf { it.callId == dialingId }?.let { snapshot ->
            NativeCallScreenStore.show(
                snapshot.copy(
                    callId = id,
                    callerName = args.contactName.trim().ifEmpty { snapshot.callerName },
                    callerAvatarUrl = args.photoUrl ?: snapshot.callerAvatarUrl,
                    isVideo = args.isVideo,
                    presentation = presentationOf(args),
                ),
            )
        }
        // dialingId is cleared before present, because currentCallId and expand prefer a dialing
        // id over callId.
        this.dialingId = null
        dialingCancel = null
        return present(context, args, onOpenChat, onEnded, onCallBack)
    }

    @JvmStatic
    fun failDialing(dialingId: String, message: String?) {
        // Stale or unknown dialing ids are ignored, so a late failure cannot tear down a newer
        // dial.
        if (this.dialingId != dialingId) return
        // The host cancel is not run here; the user sees a failure toast instead.
        cancelDialing(false)
        SozvCallToast.showFailed(message)
    }

    private fun cancelDialing(notifyHost: Boolean) {
        // The fields are cleared before the cancel callback runs, so a callback that starts a new
        // dial begins from clean dialing state.
        val id = dialingId ?: return
        val cancel = dialingCancel
        dialingId = null
        dialingCancel = null
        NativeCallScreenStore.hide(id)
        if (notifyHost && cancel != null) {
            runCallback(cancel, "onDialingCancel")
        }
    }

    /**
     * Starts the agent voice call, or joins the one already live for the same room;
     * [configure] sets up the room signaling.
     */
    internal fun presentVoice(
        context: Context,
        args: SozvTenantCallArgs,
        onEnded: Runnable,
        configure: (SozvTenantRoomSignaling) -> Unit,
    ): String {
        val id = callIdFor(args.roomToken)
        prepare(context)
        // Joining a live call keeps its chat and call-back handlers. It also chains onEnded: the
        // earlier callback runs first, then the voice caller's.
        if (callId == id && SozvCallRuntime.hasActiveCall(id)) {
            val previous = call
            val predecessor = previous?.onEnded
            call = Pending(
                args,
                previous?.onOpenChat,
                if (predecessor != null) Runnable { predecessor.run(); onEnded.run() } else onEnded,
                null,
                null,
                previous?.onCallBack,
            )
            Log.i(TAG, "voice over live call callId=$id")
            // No new runtime and no screen launch here; the live session continues as it is.
            return id
        }
        val previous = if (call != null && callId != null && callId != id) call else null
        // A fresh voice call registers only onEnded, so open-chat falls back to the agent dialog
        // in TenantHost.
        call = Pending(args, null, onEnded, null, null, null)
        callId = id
        ringing = false
        unansweredAction = null
        // Unlike present, no call screen is launched; the configure block is handed to
        // startRuntime as the voice hook.
        startRuntime(context, id, args, voice = configure)
        previous?.onEnded?.let { runCallback(it, "onEnded(superseded)") }
        return id
    }

    @JvmStatic
    @JvmOverloads
    fun showIncoming(
        context: Context,
        args: SozvTenantCallArgs,
        onOpenChat: Runnable? = null,
        onEnded: Runnable? = null,
        onDeclined: Runnable? = null,
        onAccepted: Runnable? = null,
        onCallBack: Runnable? = null,
    ): String {
        val id = callIdFor(args.roomToken)
        prepare(context)
        // A re-announce for the call already ringing (or active) refreshes the
        // payloads and re-raises the existing screen instead of ringing twice.
        if (callId == id && (ringing || SozvCallRuntime.hasActiveCall(id))) {
            call = Pending(args, onOpenChat, onEnded, onDeclined, onAccepted, onCallBack)
            expand(context)
            return id
        }
        // A second incoming call over an active agent call is offered as a sheet over it.
        val currentId = callId
        // Only an agent call in progress allows the second-incoming sheet.
        val agentCall = call?.args?.isAgent == true
        // SozvAgentHold.offersAsSecond decides from the current, held and offer state. The extra
        // currentId null check lets currentId be passed to showOffer as non-null.
        if (SozvAgentHold.offersAsSecond(
                currentId,
                agentCall,
                ringing,
                currentId != null && SozvCallRuntime.hasActiveCall(currentId),
                id,
                heldId != null,
                offerId != null,
            ) && currentId != null
        ) {
            // The active call stays untouched; the new call waits as `offer` until it is answered,
            // declined or rung later by finish.
            showOffer(context, currentId, id, Pending(args, onOpenChat, onEnded, onDeclined, onAccepted, onCallBack))
            return id
        }

        // A held call with a different id is ended before the new call rings.
        heldId?.takeIf { it != id }?.let { SozvCallRuntime.endCall(it, "superseded-held") }
        // currentCallId counts a dial in progress. In that case end() cancels the dial and
        // notifies its host. A stale callId with no runtime is not ended.
        val previousId = currentCallId
        if (previousId != null && previousId != id) {
            end()
        }
        call = Pending(args, onOpenChat, onEnded, onDeclined, onAccepted, onCallBack)
        callId = id
        ringing = true
        unansweredAction = null
        // The ringing screen is shown before the ring watch starts, so a dismissal from the watch
        // always has a screen to hide.
        NativeCallScreenStore.show(screenSnapshot(id, args, incoming = true))
        SozvCallKit.launchCallScreen(context, id)
        startRingWatch(id, args)
        return id
    }

    private fun screenSnapshot(id: String, args: SozvTenantCallArgs, incoming: Boolean): NativeCallScreenSnapshot {
        // An empty name falls back to localized "Incoming call" for incoming calls and stays empty
        // for outgoing ones.
        val callerName = args.contactName.trim().ifEmpty {
            if (incoming) NativeCallL10n.t("Incoming call", args.locale) else ""
        }
        // Screen meta is attached only when the locale is non-blank after trimming.
        val meta = args.locale?.trim()?.takeIf { it.isNotEmpty() }?.let { NativeCallScreenMetaState(it) }
        return NativeCallScreenSnapshot(
            id, callerName, args.photoUrl, incoming, false, false, 0.0, false, false, false, args.isVideo,
            false, false, false, true, 0, false, false, null, emptyList(), null, meta,
            presentation = presentationOf(args),
        )
    }

    /**
     * Watches the tenant room while an incoming call rings, so the incoming screen is
     * dismissed when the call is answered elsewhere or the room ends.
     */
    private fun startRingWatch(id: String, args: SozvTenantCallArgs) {
        // Any earlier watch is closed without a leave, since it belonged to a call that never
        // joined.
        stopRingWatch(false)
        // Agent calls and calls where this side is the caller get no watch.
        if (args.isAgent || args.isCaller) return
        // If the transport cannot be built the call keeps ringing with no remote dismissal.
        val transport = runCatching { SozvTenantSocketIoTransport(args.apiBaseUrl) }.getOrNull() ?: return
        ringWatch = transport
        transport.start(object : SozvTenantTransport.Callbacks {
            override fun onConnected() {
                // The room is joined in watch and standby mode, so being in the room does not
                // count as answering.
                transport.emit(
                    SozvTenantProtocol.EVENT_JOIN_ROOM,
                    SozvTenantProtocol.joinPayload(args).put("watch", true).put("standby", true),
                )
            }

            override fun onEvent(event: String, payload: JSONObject?) {
                when (event) {
                    // Posted to main. dismissRinging rechecks the id and the ringing flag, so
                    // events arriving after accept or decline do nothing.
                    SozvTenantProtocol.EVENT_ANSWERED_ELSEWHERE -> mainHandler.post { dismissRinging(id, SozvTenantProtocol.ANSWERED_ELSEWHERE_REASON) }
                    SozvTenantProtocol.EVENT_ROOM_ENDED -> mainHandler.post {
                        val reason = SozvTenantProtocol.text(payload, "reason")
                        // A room end without a reason is logged as "ended".
                        dismissRinging(id, reason ?: "ended")
                    }
                    SozvTenantProtocol.EVENT_JOIN_SUCCESS -> {
                        // The watch join itself is confirmed too; only a non-watch join ends the watch.
                        if (payload?.optBoolean("watch", false) != true) {
                            // This runs on the transport's thread and sends a leave before
                            // closing.
                            stopRingWatch(true)
                        }
                    }
                }
            }

            // Connection errors and disconnects are ignored; the watch lives until stopped.
            override fun onConnectError(message: String?) {}

            override fun onDisconnected(reason: String?) {}
        })
    }

    private fun stopRingWatch(sendLeave: Boolean = true) {
        val transport = ringWatch ?: return
        // The field is cleared first so a nested stop finds nothing to close. Emit and close
        // failures are swallowed.
        ringWatch = null
        if (sendLeave) {
            runCatching { transport.emit(SozvTenantProtocol.EVENT_LEAVE_ROOM, JSONObject()) }
        }
        runCatching { transport.close() }
    }

    private fun dismissRinging(id: String, reason: String) {
        if (callId != id || !ringing) return
        Log.i(TAG, "incoming dismissed callId=$id reason=$reason")
        ringing = false
        stopRingWatch(false)
        NativeCallScreenStore.hide(id)
        // Dismissal counts as an end, not a decline, so the host gets onEnded.
        finish(id, declined = false)
    }

    @JvmStatic
    fun answerIncoming(context: Context): Boolean {
        // Returns false when nothing is ringing; otherwise it accepts with the given context.
        if (!ringing || callId == null || call == null) return false
        accept(context)
        return true
    }

    @JvmStatic
    fun minimize() {
        val id = callId ?: return
        // Ringing calls and calls without a live session are left as they are.
        if (!ringing && SozvCallRuntime.hasActiveCall(id)) {
            // Hide the call screen unless the agent voice collapses the call itself.
            if (SozvAgentVoice.collapseCall(id)) return
            NativeCallScreenStore.hide(id)
        }
    }

    @JvmStatic
    fun expand(context: Context) {
        // The dialing presentation takes precedence.
        val dialingNow = dialingId
        if (dialingNow != null) {
            SozvCallKit.launchCallScreen(context, dialingNow)
            return
        }
        val id = callId ?: return
        if (ringing) {
            SozvCallKit.launchCallScreen(context, id)
            return
        }
        if (SozvCallRuntime.hasActiveCall(id)) {
            // A live call's screen is restored through the ongoing-call source, not relaunched. A
            // callId with no session does nothing.
            NativeOngoingCallSource.restoreCallScreen(context, id)
        }
    }

    @JvmStatic
    fun end() {
        // An unconnected dialing call has no runtime session, so its local
        // presentation is torn down here.
        val dialingNow = dialingId
        if (dialingNow != null) {
            cancelDialing(true)
            return
        }
        val id = callId ?: return
        // A ringing call has no session to hang up, so it is declined, which also sends the
        // decline over the watch socket.
        if (ringing) {
            decline()
        } else {
            // Without a runtime session the presentation closes right away.
            if (SozvCallRuntime.endCall(id, "local-hangup") == null) {
                NativeCallScreenStore.hide(id)
                finish(id, declined = false)
            }
        }
    }

    @JvmStatic
    @JvmOverloads
    fun showUnanswered(
        text: String,
        actionTitle: String? = null,
        onAction: Runnable? = null,
        actionIcon: String? = null,
    ) {
        // Nothing happens without a dial, ringing call or live call. During a dial the note goes
        // on the dialing screen.
        val id = currentCallId ?: return
        val context = appContext
        // Re-show the call screen unless it is already showing.
        if (!ringing && context != null && !SozvCallKit.isShowingCall(id)) {
            expand(context)
        }
        // The action is kept only when the trimmed title is non-empty and onAction is present. For
        // example, title "  " clears any previous action.
        val trimmedAction = actionTitle?.trim()?.takeIf { it.isNotEmpty() && onAction != null }
        unansweredAction = if (trimmedAction == null) null else onAction
        // The note text is trimmed; a blank icon is stored as null.
        NativeCallScreenStore.updateCallExtras(id) {
            it.copy(
                unanswered = NativeCallUnansweredState(
                    text.trim(),
                    trimmedAction,
                    actionIcon?.trim()?.takeIf { icon -> icon.isNotEmpty() },
                ),
            )
        }
    }

    /** Whether a call is dialing, ringing or live. */
    @JvmStatic
    val isActive: Boolean
        get() = currentCallId != null

    @JvmStatic
    val currentCallId: String?
        get() {
            // The locally dialing call owns its id from start time.
            dialingId?.let { return it }
            val id = callId ?: return null
            // A callId that is neither ringing nor backed by a live session reports no current
            // call.
            return if (ringing || SozvCallRuntime.hasActiveCall(id)) id else null
        }

    @JvmStatic
    fun requiredPermissions(isVideo: Boolean): Array<String> {
        // Example: a video call on API 33 or later needs RECORD_AUDIO, CAMERA and
        // POST_NOTIFICATIONS; an audio call on older versions needs RECORD_AUDIO only.
        val permissions = mutableListOf(Manifest.permission.RECORD_AUDIO)
        if (isVideo) permissions.add(Manifest.permission.CAMERA)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        return permissions.toTypedArray()
    }

    @JvmStatic
    fun hasMicrophonePermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED

    @JvmStatic
    fun install(context: Context) {
        // Lets the host install TenantHost and the call services before any call begins.
        prepare(context)
    }

    private fun prepare(context: Context) {
        // Only the application context is stored, so no activity is kept alive by the object.
        val app = context.applicationContext
        appContext = app
        // TenantHost is put back whenever another host has replaced it, since every screen action
        // is routed through it.
        if (SozvCallKit.host !== TenantHost) {
            SozvCallKit.host = TenantHost
        }
        // An ongoing-call source already set by someone else is kept.
        if (SozvChatKit.ongoingCallSource == null) {
            SozvChatKit.ongoingCallSource = NativeOngoingCallSource
        }
        (app as? Application)?.let { SozvHostCallStrip.install(it, context as? Activity) }
        // Runs on every prepare.
        SozvOngoingCallService.ensureInstalled(app)
    }

    /**
     * Shared by the screen snapshots, connectDialing's carried-over screen and the runtime config.
     */
    private fun presentationOf(args: SozvTenantCallArgs): SozvCallPresentation =
        SozvCallPresentation(
            args.accentColor,
            args.aiAnalysis,
            args.aiDetailsUrl,
            subtitle = args.subtitle,
            agent = args.agent,
            callContext = args.callContext,
        )

    internal fun openAgentDialog(context: Context, args: SozvTenantCallArgs) {
        // Non-agent args do nothing.
        val agent = args.agent ?: return
        // Reuse the chat screen already open for this room.
        val snapshot = NativeDirectChatScreenStore.current()?.takeIf { it.roomToken == args.roomToken }
        if (snapshot != null) {
            SozvChatKit.launchChat(context, snapshot.chatId)
        } else {
            val builder = SozvChatArgs.builder(args.roomToken, args.apiBaseUrl, args.apiBaseUrl)
                .room(args.roomToken, args.participantToken, !args.isCaller)
            // A blank contact name falls back to the agent's name, or "" when the agent has none.
            val contactName = args.contactName.ifBlank { agent.name ?: "" }
            SozvChatKit.present(
                context,
                builder.contactName(contactName).locale(args.locale).isDarkTheme(args.isDarkTheme)
                    .agent(agent).build(),
            )
        }
        // After the chat opens, a live call's screen is collapsed or hidden.
        minimize()
    }

    private fun startRuntime(
        context: Context,
        id: String,
        args: SozvTenantCallArgs,
        holdCurrent: Boolean = false,
        voice: ((SozvTenantRoomSignaling) -> Unit)? = null,
    ) {
        // Camera permission is read at start time only; it is not re-checked during the call.
        val cameraPermitted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA,
        ) == PackageManager.PERMISSION_GRANTED
        // The trailing block builds and returns the room signaling the runtime uses for this call.
        SozvCallRuntime.start(
            context,
            SozvCallStartConfig(
                id,
                args.isCaller,
                args.isVideo,
                // Capture video only for video calls with camera permission.
                args.isVideo && cameraPermitted,
                false,
                displayName = args.contactName.trim().takeIf { it.isNotEmpty() },
                avatarUrl = args.photoUrl,
                locale = args.locale,
                presentation = presentationOf(args),
                holdCurrent = holdCurrent,
                agentVoice = voice != null,
            ),
        ) {
            // A voice call may take over signaling prewarmed for the same args.
            val warm = if (voice != null) SozvAgentVoicePrewarm.take(args) else null
            // Without a prewarmed entry (always the case for non-voice calls), a new signaling is
            // built from the args.
            val signaling = warm?.signaling ?: SozvTenantRoomSignaling(args)
            if (warm != null) {
                signaling.warmMedia = warm.media
                signaling.warmedAtMs = warm.startedAt
            }
            if (args.callContext == null) {
                // No context was handed in: pick up the one the peer forwards.
                signaling.onPeerContext = { peerCtx ->
                    mainHandler.post {
                        // The peer's context is applied only while the snapshot has none, so the
                        // first one wins and a context handed in by the host is never replaced.
                        NativeCallScreenStore.updateCallExtras(id) { snap ->
                            if (snap.presentation.callContext != null) snap
                            else snap.copy(
                                presentation = snap.presentation.copy(callContext = peerCtx),
                            )
                        }
                    }
                }
            }
            // Agent calls start with an empty transcript for this id and route chat into the
            // transcript and the snippet feed.
            if (args.isAgent) {
                SozvCallTranscriptStore.clear(id)
                // An agent without an id is fed as "".
                val snippets = SozvAgentCallSnippetFeed(args.agent?.id ?: "", args.roomToken)
                // Only messages for which the feed returns a snippet are emitted, on the main
                // thread.
                val deliver: (JSONObject) -> Unit = { message ->
                    snippets.event(message)?.let { snippet ->
                        mainHandler.post {
                            SozvChatKit.emitAgentEvent(SozvAgentCallSnippetFeed.ACTION, snippet)
                        }
                    }
                }
                signaling.onChatMessage = { message ->
                    SozvCallTranscriptStore.accept(id, args.role, message)
                    deliver(message)
                }
                // Captured when the block runs, so backlog from before this join is filtered out.
                val joinedAt = System.currentTimeMillis()
                // Only history newer than the join goes to the transcript and snippets.
                signaling.onChatHistory = { messages ->
                    val backlog = SozvAgentCallHistory.fresh(messages, joinedAt)
                    backlog.lines.forEach { SozvCallTranscriptStore.accept(id, args.role, it) }
                    backlog.snippets.forEach(deliver)
                }
                // A refusal is shown on the main thread as an unanswered note.
                signaling.onAgentCallRefused = { error ->
                    mainHandler.post { showAgentRefused(id, args, error) }
                }
            }
            if (voice != null) {
                // Marks the signaling for voice UI before the caller's configure block runs.
                signaling.agentUi = "voice"
                voice.invoke(signaling)
            }
            signaling
        }
    }

    /**
     * The agent refused the call (see [SozvTenantProtocol.agentRefusalKey]); the
     * reason is shown on the unanswered note.
     */
    private fun showAgentRefused(id: String, args: SozvTenantCallArgs, error: String) {
        // Ignored once the call has changed, so a late refusal cannot mark a newer call.
        if (callId != id) return
        val text = SozvAgentStrings.t(args.locale, SozvTenantProtocol.agentRefusalKey(error))
        Log.i(TAG, "agent call refused callId=$id error=$error")
        // Passing no action clears any action left on the note.
        showUnanswered(text)
    }

    private fun accept(context: Context) {
        // Both the id and the pending call must exist, or nothing changes.
        val id = callId ?: return
        val current = call ?: return
        ringing = false
        // ringing is cleared first. stopRingWatch then sends a leave before closing the standby
        // socket.
        stopRingWatch()
        // Switch the card to its accepted layout before the runtime starts.
        NativeCallScreenStore.applyAction(id, "accept")
        // The answering side always joins as callee, even if the args named it the caller.
        val args = if (current.args.isCaller) current.args.copy(role = "callee") else current.args
        // onDeclined and onAccepted are dropped, since the call can no longer be declined or
        // accepted again.
        call = Pending(args, current.onOpenChat, current.onEnded, null, null, current.onCallBack)
        // A placeholder rings before its room exists, on a host that never resolves (".invalid"): it
        // starts no runtime, and its host presents the real room once the answer returns.
        if (Uri.parse(args.apiBaseUrl).host?.endsWith(".invalid") != true) startRuntime(context, id, args)
        // onAccepted runs after the runtime was started (or skipped for a placeholder).
        current.onAccepted?.let { runCallback(it, "onAccepted") }
    }

    private fun decline() {
        val id = callId ?: return
        // The decline goes out over the standby watch socket.
        ringing = false
        ringWatch?.let { watch ->
            runCatching {
                // The finish is emitted before the socket closes. A missing watch (agent or caller
                // call) sends nothing.
                watch.emit(SozvTenantProtocol.EVENT_CALL_FINISH, JSONObject().put("reason", "declined"))
            }
        }
        // No leave after the finish event.
        stopRingWatch(sendLeave = false)
        NativeCallScreenStore.hide(id)
        // declined = true makes finish prefer the host's onDeclined.
        finish(id, declined = true)
    }

    private fun finish(id: String, declined: Boolean) {
        // A stale id is ignored, so a late end for a replaced call leaves the current one alone.
        if (callId != id) return
        stopRingWatch()
        val current = call
        call = null
        callId = null
        ringing = false
        unansweredAction = null
        // A pending second-incoming offer rings on its own once this call resolves.
        val pendingOffer = offer
        offer = null
        offerId = null
        // A decline with no onDeclined falls back to onEnded.
        val callback = if (declined) (current?.onDeclined ?: current?.onEnded) else current?.onEnded
        callback?.let { runCallback(it, if (declined) "onDeclined" else "onEnded") }
        val context = appContext
        // call is now null, so the posted showIncoming rings the offer as an ordinary incoming
        // call.
        if (pendingOffer != null && context != null) {
            mainHandler.post {
                showIncoming(
                    context, pendingOffer.args, pendingOffer.onOpenChat,
                    pendingOffer.onEnded, pendingOffer.onDeclined,
                    pendingOffer.onAccepted, pendingOffer.onCallBack,
                )
            }
        }
    }

    // ---- Second incoming call (sheet over the active call) ----

    /** Slides the second-incoming sheet over the active agent call. */
    private fun showOffer(context: Context, activeId: String, incoming: String, pending: Pending) {
        // Stored until answered, declined or rung again by finish.
        offer = pending
        offerId = incoming
        Log.i(TAG, "second incoming over agent call active=$activeId incoming=$incoming")
        SozvAgentVoice.takeOver(activeId)
        // The active call's screen is raised if hidden, so the sheet is visible.
        if (!SozvCallKit.isShowingCall(activeId)) expand(context)
        NativeCallScreenStore.updateCallExtras(activeId) {
            it.copy(
                secondIncoming = NativeSecondIncomingState(
                    incoming,
                    pending.args.contactName.trim().ifEmpty {
                        NativeCallL10n.t("Incoming call", pending.args.locale)
                    },
                    pending.args.photoUrl,
                    pending.args.isVideo,
                ),
            )
        }
    }

    private fun clearOfferSheet() {
        // Uses callId, so it must run while the active call is still current.
        val id = callId ?: return
        NativeCallScreenStore.updateCallExtras(id) { it.copy(secondIncoming = null) }
    }

    private fun answerOffer(context: Context) {
        val pending = offer ?: return
        val incoming = offerId ?: return
        offer = null
        offerId = null
        // Cleared before callId switches to the incoming call, so the sheet goes away on the
        // active call's screen.
        clearOfferSheet()
        // A live active call is held while the accepted one starts.
        val active = callId
        val activeCall = call
        val args = if (pending.args.isCaller) pending.args.copy(role = "callee") else pending.args
        // Only an active call with a live session is held; otherwise it is replaced and no
        // callback runs for it.
        val heldNow = activeCall != null && active != null && SozvCallRuntime.hasActiveCall(active)
        if (heldNow) {
            held = activeCall
            heldId = active
        }
        call = Pending(args, pending.onOpenChat, pending.onEnded, null, null, pending.onCallBack)
        callId = incoming
        ringing = false
        unansweredAction = null
        // holdCurrent tells the runtime to hold the live session instead of replacing it.
        startRuntime(context, incoming, args, holdCurrent = heldNow)
        SozvCallKit.launchCallScreen(context, incoming)
        pending.onAccepted?.let { runCallback(it, "onAccepted(second)") }
    }

    private fun declineOffer() {
        val pending = offer ?: return
        offer = null
        offerId = null
        clearOfferSheet()
        // The active call is unaffected; the host gets onDeclined, or onEnded if none was given.
        val declineCallback = pending.onDeclined ?: pending.onEnded
        declineCallback?.let { runCallback(it, "onDeclined(second)") }
    }

    // Runs a host callback on the main thread, logging instead of throwing.
    private fun runCallback(callback: Runnable, name: String) {
        val delivery = Runnable {
            try {
                callback.run()
            } catch (throwable: Throwable) {
                Log.w(TAG, "$name failed", throwable)
            }
        }
        // On the main thread the callback runs at once, so state it reads reflects the caller's
        // changes so far.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            delivery.run()
        } else {
            mainHandler.post(delivery)
        }
    }

    private object TenantHost : SozvCallHost {
        /**
         * Chat can open when the host gave a handler or the call is an agent call.
         */
        override val canOpenChat: Boolean get() = call?.onOpenChat != null || call?.args?.isAgent == true

        // The host's chat handler wins; an agent call without one opens the agent dialog.
        override fun onOpenChat(context: Context, callId: String) {
            // Requests for any id other than the current call are ignored.
            val pending = call?.takeIf { callId == SozvTenantCall.callId } ?: return
            val handler = pending.onOpenChat
            when {
                handler != null -> runCallback(handler, "onOpenChat")
                pending.args.isAgent -> openAgentDialog(context, pending.args)
            }
        }

        override fun callBackAction(callId: String): Runnable? {
            (call?.takeIf { callId == SozvTenantCall.callId })?.onCallBack?.let { return it }
            val held = held
            if (held != null && callId == heldId) {
                return held.onCallBack
            }
            return null
        }

        override val inCallChatEnabled: Boolean
            get() = false

        /**
         * Order matters: dialing id first, then the offer sheet, then a ringing call; anything
         * else goes to the runtime.
         */
        override fun onControlAction(context: Context, action: String, callId: String) {
            // A dialing call has no runtime session yet; only its cancel applies.
            if (callId == dialingId) {
                if (SozvTenantDialing.cancelsDialing(action)) cancelDialing(true)
                return
            }
            // Second-incoming sheet: answer swaps to the incoming call, decline drops it.
            if (callId == offerId) {
                // Other actions on the offer id fall through to the checks below.
                when (action) {
                    "second-incoming:answer" -> { answerOffer(context); return }
                    "second-incoming:decline" -> { declineOffer(); return }
                }
            }
            if (ringing && (callId == SozvTenantCall.callId)) {
                when (action) {
                    "accept" -> {
                        accept(context)
                        return
                    }
                    // A ringing call has no runtime session, so "end" declines it too.
                    "reject", "end" -> {
                        decline()
                        return
                    }
                }
            }
            // Live calls, held calls and unknown ids are handled by the runtime.
            SozvCallRuntime.handleControlAction(context, callId, action)
        }

        override fun onScreenAction(action: String, callId: String, message: String?) {
            if (action != UNANSWERED_ACTION || callId != SozvTenantCall.callId) return
            val onAction = unansweredAction ?: return
            // Cleared first so the action runs at most once. The title is removed from the note
            // while the text stays.
            unansweredAction = null
            NativeCallScreenStore.updateCallExtras(callId) {
                it.copy(unanswered = it.unanswered?.copy(actionTitle = null))
            }
            runCallback(onAction, "onUnansweredAction")
        }

        override fun onRuntimeEnded(callId: String, reason: String) {
            Log.i(TAG, "runtime ended callId=$callId reason=$reason")
            // Kept for every runtime end, including held calls.
            lastEndReason = reason
            // The transcript for the ended id is always dropped.
            SozvCallTranscriptStore.clear(callId)
            // SozvAgentHold.onEnded compares the ended id with the current and held ids and picks
            // one of four outcomes.
            when (SozvAgentHold.onEnded(callId, SozvTenantCall.callId, heldId)) {
                // The held call becomes the active one again.
                SozvAgentHold.Ended.RESUME_HELD -> {
                    // The ended active call's onEnded runs after the held call has become current
                    // again.
                    val heldCall = call
                    call = held
                    SozvTenantCall.callId = heldId
                    held = null
                    heldId = null
                    heldCall?.onEnded?.let { runCallback(it, "onEnded(held-resumed)") }
                }
                // The held call ended while another call stays active.
                SozvAgentHold.Ended.HELD_DROPPED -> {
                    // The active call stays; only the held call's host is told.
                    val dropped = held
                    held = null
                    heldId = null
                    dropped?.onEnded?.let { runCallback(it, "onEnded(held)") }
                }
                // finish runs only if the ended id is still callId.
                SozvAgentHold.Ended.FINISHED -> finish(callId, declined = false)
                SozvAgentHold.Ended.IGNORED -> {}
            }
        }

        override fun onRuntimeCallsChanged(activeCallId: String?, heldCallId: String?, reason: String) {
            // Only a swap of the current and held ids changes anything.
            if (!SozvAgentHold.isSwap(activeCallId, heldCallId, callId, heldId)) return
            // Audio swap is the runtime's; just exchange the bookkeeping.
            val previousHeld = held
            held = call
            heldId = callId
            call = previousHeld
            // The new active id comes from the runtime, not from heldId.
            callId = activeCallId
        }
    }
}
