/*
 * Acts as a single process-wide entry point: host code sets volatile hooks on it and calls it to
 * open, send into, configure and close chat screens, and the chat UI reports user actions back
 * through the emit functions. Each emit builds a JSON payload and passes it to dispatch. Dispatch
 * runs the closed-chat listeners for "dismissed" or "back", then gives the action and payload to
 * the delegate, which it reads once per call. Some emits then also call a typed delegate method.
 * Exceptions from listeners, the delegate, the connection decorator and activity launches are
 * caught and logged, so a failing host hook never reaches the caller.
 */
package one.sozv.chatkit

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import java.net.HttpURLConnection
import java.util.concurrent.CopyOnWriteArraySet
import one.sozv.chatkit.call.SozvAppCallSignaling
import one.sozv.chatkit.call.SozvTenantCallObserver
import org.json.JSONException
import org.json.JSONObject

object SozvChatKit {
    private const val TAG = "SozvChatKit"

    const val EXTRA_FROM_NOTIFICATION = "one.sozv.chatkit.fromNotification"

    @Volatile
    var ongoingCallSource: SozvOngoingCallSource? = null

    @Volatile
    var activeTaskSource: SozvActiveTaskSource? = null

    /**
     * Each dispatch reads this into a local once, so a delegate cleared on another thread mid-call
     * cannot cause a null call.
     */
    @JvmStatic
    @Volatile
    var delegate: SozvChatDelegate? = null

    @Volatile
    var sessionProvider: ((Long?) -> SozvAppCallSignaling.Session?)? = null

    /**
     * Applied only through decorateConnection, which catches and logs anything the hook throws.
     */
    @Volatile
    var connectionDecorator: ((HttpURLConnection) -> Unit)? = null

    @JvmStatic
    @Volatile
    var notificationArgsResolver: ((Context, Intent) -> SozvChatArgs?)? = null

    /**
     * A copy-on-write set, so dispatch iterates over a snapshot and a listener may add or remove
     * listeners while being called. Adding the same lambda instance twice registers it once.
     */
    private val chatClosedListeners = CopyOnWriteArraySet<() -> Unit>()

    internal fun addChatClosedListener(listener: () -> Unit) {
        chatClosedListeners.add(listener)
    }

    internal fun removeChatClosedListener(listener: () -> Unit) {
        chatClosedListeners.remove(listener)
    }

    /**
     * Does nothing when no decorator is set. If the decorator throws, the connection keeps
     * whatever changes were made before the throw.
     */
    internal fun decorateConnection(connection: HttpURLConnection) {
        connectionDecorator?.let { decorator ->
            runCatching { decorator(connection) }.onFailure {
                Log.w(TAG, "connectionDecorator упал", it)
            }
        }
    }

    @JvmStatic
    fun cacheIncomingMessage(context: Context, currentUserId: Long, chatId: String, message: JSONObject) {
        SozvChatHistoryCache.upsert(context, currentUserId, chatId, message)
    }

    @JvmStatic
    fun present(context: Context, args: SozvChatArgs) {
        // The store's snapshot decides which chatId the launched activity receives.
        val snapshot = NativeDirectChatScreenStore.show(args)
        launchChat(context, snapshot.chatId)
    }

    @JvmStatic
    @JvmOverloads
    fun sendMessage(
        context: Context?,
        args: SozvChatArgs,
        text: String,
        clientMessageId: String? = null,
        listener: SozvChatSendListener,
    ) {
        SozvChatHeadlessSender.start(args, text, clientMessageId, listener)
    }

    @JvmStatic
    @JvmOverloads
    fun setCallsEnabled(enabled: Boolean, chatId: String? = null) {
        // A null chatId reaches the store as an empty string, the same mapping dismiss uses.
        NativeDirectChatScreenStore.updateCallsEnabled(chatId.orEmpty(), enabled)
    }

    @JvmStatic
    @JvmOverloads
    @Throws(JSONException::class)
    fun setAgentContext(context: Map<String, Any?>?, agentId: String? = null) {
        // A non-null map is converted with the JSONObject map constructor. A null map stays null
        // and is stored like the clear call below.
        SozvAgentContextStore.shared.set(context?.let(::JSONObject), agentId)
    }

    @JvmStatic
    @JvmOverloads
    @Throws(JSONException::class)
    fun setAgentContext(context: JSONObject?, agentId: String? = null) {
        SozvAgentContextStore.shared.set(context, agentId)
    }

    @JvmStatic
    @Throws(JSONException::class)
    fun clearAgentContext() {
        // Clears the context and the agent id together.
        SozvAgentContextStore.shared.set(null, null)
    }

    @JvmStatic
    @JvmOverloads
    fun dismiss(chatId: String? = null) {
        NativeDirectChatScreenStore.hide(chatId.orEmpty())
    }

    fun launchChat(context: Context, chatId: String) {
        val intent = Intent(context, NativeDirectChatActivity::class.java).apply {
            putExtra("chatId", chatId)
            // The flags depend on the context type, so the same call works from an Activity or
            // from a service or application context.
            addFlags(launchFlags(context))
        }
        // A failed start, such as a missing activity declaration, is logged and not rethrown.
        runCatching { context.startActivity(intent) }.onFailure { error ->
            Log.w(TAG, "launchChat failed chatId=$chatId", error)
        }
    }

    /**
     * Android needs NEW_TASK when an activity is started from a non-Activity context. CLEAR_TOP
     * with SINGLE_TOP reuses an existing chat activity at the top instead of stacking a second
     * one. Example: an Application context gets NEW_TASK | CLEAR_TOP | SINGLE_TOP.
     */
    private fun launchFlags(context: Context): Int {
        return if (context is Activity) {
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        } else {
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
    }

    internal fun emitAction(action: String, snapshot: NativeDirectChatScreenSnapshot) {
        val payload = JSONObject().apply {
            put("action", action)
            put("chatId", snapshot.chatId)
            put("chatKind", snapshot.chatKind)
            // Ids are added only when positive. For example, contactUserId 0 leaves the key out,
            // and normalizedGroupId 42 gives "groupId": 42.
            if (snapshot.contactUserId > 0) put("contactUserId", snapshot.contactUserId)
            if (snapshot.normalizedGroupId > 0) put("groupId", snapshot.normalizedGroupId)
        }
        dispatch(action, payload)
    }

    internal fun emitGroupInviteOpen(
        snapshot: NativeDirectChatScreenSnapshot,
        groupId: Long,
        groupName: String,
        groupAvatarUrl: String?,
        groupMemberCount: Long?,
        groupRoomToken: String?,
    ) {
        val payload = JSONObject().apply {
            put("action", "group_invite_open")
            put("chatId", snapshot.chatId)
            // The kind here is always "group", whatever the snapshot holds.
            put("chatKind", "group")
            put("groupId", groupId)
            put("groupName", groupName)
            groupAvatarUrl?.let { put("groupAvatarUrl", it) }
            groupMemberCount?.let { put("groupMemberCount", it) }
            groupRoomToken?.let { put("groupRoomToken", it) }
        }
        dispatch("group_invite_open", payload)
    }

    internal fun emitOpenRoomInvite(snapshot: NativeDirectChatScreenSnapshot, roomCode: String, shareUrl: String?) {
        val payload = JSONObject().apply {
            put("action", "open_room_invite")
            put("chatId", snapshot.chatId)
            put("chatKind", snapshot.chatKind)
            put("roomCode", roomCode)
            if (snapshot.contactUserId > 0) put("contactUserId", snapshot.contactUserId)
            if (snapshot.normalizedGroupId > 0) put("groupId", snapshot.normalizedGroupId)
            // The share URL key is present only when a URL was given.
            shareUrl?.let { put("shareUrl", it) }
        }
        dispatch("open_room_invite", payload)
    }

    internal fun emitContactOpen(
        snapshot: NativeDirectChatScreenSnapshot,
        contactUserId: Long,
        contactName: String?,
        contactAvatarUrl: String?,
    ) {
        val payload = JSONObject().apply {
            put("action", "contact_open")
            put("chatId", snapshot.chatId)
            put("contactUserId", contactUserId)
            contactName?.let { put("contactName", it) }
            contactAvatarUrl?.let { put("contactAvatarUrl", it) }
        }
        dispatch("contact_open", payload)
    }

    /**
     * The call observer sees the event before the delegate does. The payload is passed on
     * unchanged, so it carries an action key only if the caller put one in.
     */
    internal fun emitAgentEvent(action: String, payload: JSONObject) {
        SozvTenantCallObserver.onAgentEvent(action, payload)
        dispatch(action, payload)
    }

    internal fun emitClosedChatRate(chatId: String, rating: Int, comment: String?) {
        val payload = JSONObject().apply {
            put("action", "closed_chat_rate")
            put("chatId", chatId)
            put("rating", rating)
            comment?.let { put("comment", it) }
        }
        // The generic onChatAction call runs first, then onChatRate with the same values.
        dispatch("closed_chat_rate", payload) { it.onChatRate(chatId, rating, comment) }
    }

    internal fun emitClosedChatComplain(chatId: String, text: String) {
        val payload = JSONObject().apply {
            put("action", "closed_chat_complain")
            put("chatId", chatId)
            put("text", text)
        }
        dispatch("closed_chat_complain", payload) { it.onChatComplain(chatId, text) }
    }

    internal fun emitClosedChatStartNew(chatId: String, previousMessages: List<SozvChatPreviousMessage>) {
        val payload = JSONObject().apply {
            put("action", "closed_chat_start_new")
            put("chatId", chatId)
            // Both keys carry the same id, and onChatStartNew below also receives it twice.
            put("previousChatId", chatId)
            put("previousMessages", SozvChatPreviousMessage.listToJson(previousMessages))
        }
        dispatch("closed_chat_start_new", payload) {
            it.onChatStartNew(chatId, chatId, previousMessages)
        }
    }

    internal fun emitChatSendError(chatId: String, code: String, message: String) {
        // Logged under its own tag, so the error is visible even when no delegate is set.
        Log.w("SozvChat", "SozvChat send error code=$code message=$message chatId=$chatId")
        val payload = JSONObject().apply {
            put("action", "chat_send_error")
            put("chatId", chatId)
            put("code", code)
            put("message", message)
        }
        dispatch("chat_send_error", payload) { it.onChatSendError(chatId, code, message) }
    }

    /**
     * Reads the delegate separately from the inner dispatch, so each of the two calls uses
     * whatever delegate is set at that moment. With no delegate, both calls are skipped.
     */
    private fun dispatch(action: String, payload: JSONObject, typed: (SozvChatDelegate) -> Unit) {
        dispatch(action, payload)
        val currentDelegate = delegate ?: return
        runCatching { typed(currentDelegate) }.onFailure {
            Log.w(TAG, "делегат упал на типизированном action=$action", it)
        }
    }

    private fun dispatch(action: String, payload: JSONObject) {
        // Closing the chat screen notifies the internal listeners before the delegate.
        if (action == "dismissed" || action == "back") {
            for (listener in chatClosedListeners) {
                runCatching { listener() }.onFailure {
                    Log.w(TAG, "список бесед упал на закрытии чата", it)
                }
            }
        }
        // Copied to a local so the null check and the call use the same instance.
        val currentDelegate = delegate
        if (currentDelegate == null) {
            Log.i(TAG, "action=$action без делегата — пропущено")
            return
        }
        // A delegate exception is logged here, so it never reaches the UI code that emitted the
        // action.
        runCatching { currentDelegate.onChatAction(action, payload) }.onFailure {
            Log.w(TAG, "делегат упал на action=$action", it)
        }
    }
}
