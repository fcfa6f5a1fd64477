package one.sozv.chatkit.call

import android.content.Context
import org.json.JSONObject

/**
 * The host bridge an app implements to light up the call surface. It is
 * an interface with default implementations so a minimal host only
 * overrides the hooks it cares about.
 *
 * Default implementations are no-ops or pass-through. [accountHint]
 * defaults to null; [canOpenChat] defaults to false.
 */
interface SozvCallHost {
    /**
     * Account metadata for the in-call label.
     *
     * Default: returns null.
     */
    fun accountHint(): SozvCallAccountHint? = null

    /**
     * Can the host open its chat for the active call?
     *
     * Default: false.
     */
    val canOpenChat: Boolean get() = false

    /** Request opening the host chat for this call if one exists.
     *  Default: no-op. */
    fun onOpenChat(context: Context, callId: String) {}

    /**
     * Whether the host exposes full in-call chat.
     *
     * Default: true. Hosts that must not stream in-call text return
     * false here.
     */
    val inCallChatEnabled: Boolean get() = true

    /**
     * Fired when the runtime's active or held call changes, with a
     * short `reason` tag.
     */
    fun onRuntimeCallsChanged(
        activeCallId: String?,
        heldCallId: String?,
        reason: String,
    ) {}

    /** Fired when a session is put on hold or resumed. */
    fun onRuntimeHoldChanged(callId: String, held: Boolean) {}

    /** Fired when the runtime tears down a session. */
    fun onRuntimeEnded(callId: String, reason: String) {}

    /** Fired when the call's room is promoted to a group. */
    fun onRoomGroupPromoted(callId: String) {}

    /** Opens the promoted `group` chat. Default: no-op. */
    fun onOpenPromotedGroupChat(callId: String, group: JSONObject) {}

    /** Fired when the call session is no longer valid. */
    fun onSessionInvalid(callId: String, rejectedToken: String?) {}

    /** Fired on a user action on the call screen. */
    fun onScreenAction(action: String, callId: String, message: String? = null) {}

    /** Fired when the native call screen is restored. */
    fun onScreenRestored(callId: String, presented: Boolean) {}

    /** Returns the action to run when the user taps "Call back".
     *
     * Default: returns null.
     */
    fun callBackAction(callId: String): Runnable? = null

    /** Handles a native in-call control action.
     *
     *  Default: hands it to [SozvCallRuntime.handleControlAction].
     */
    fun onControlAction(context: Context, action: String, callId: String) {
        // The runtime takes callId before action, which is the reverse of this hook's parameter
        // order. A host that overrides this replaces the delegation, so it must call the runtime
        // itself if it still wants the default control handling.
        SozvCallRuntime.handleControlAction(context, callId, action)
    }

    /** Returns the local monotonic time since which the call is active.
     *
     *  Default: delegates to [SozvCallRuntime.connectedSinceElapsedMs].
     */
    fun activeSinceElapsedMs(callId: String): Long? =
        SozvCallRuntime.connectedSinceElapsedMs(callId)
}
