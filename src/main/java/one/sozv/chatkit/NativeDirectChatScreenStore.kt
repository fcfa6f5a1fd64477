package one.sozv.chatkit

import java.util.concurrent.CopyOnWriteArraySet

/**
 * The one chat screen's state. The chat activity is a single instance, so the store holds one
 * snapshot; the open screen subscribes and rebinds or finishes when it changes.
 */
object NativeDirectChatScreenStore {
    @Volatile
    private var snapshot: NativeDirectChatScreenSnapshot? = null
    private val listeners = CopyOnWriteArraySet<(NativeDirectChatScreenSnapshot?) -> Unit>()

    fun show(args: SozvChatArgs): NativeDirectChatScreenSnapshot =
        NativeDirectChatScreenSnapshot(args).also { publish(it) }

    fun current(): NativeDirectChatScreenSnapshot? = snapshot

    /** An empty [chatId] matches whatever chat is shown. */
    fun updateCallsEnabled(chatId: String, enabled: Boolean) {
        val shown = snapshot?.takeIf { chatId.isEmpty() || it.chatId == chatId } ?: return
        publish(shown.copy(args = shown.args.copy(callsEnabled = enabled)))
    }

    /** An empty [chatId] hides whatever chat is shown; another chat's id leaves it shown. */
    fun hide(chatId: String) {
        snapshot?.takeIf { chatId.isEmpty() || it.chatId == chatId } ?: return
        publish(null)
    }

    /** [listener] gets each new snapshot, or null once the chat is hidden, on the caller's thread. */
    fun addListener(listener: (NativeDirectChatScreenSnapshot?) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (NativeDirectChatScreenSnapshot?) -> Unit) {
        listeners.remove(listener)
    }

    private fun publish(value: NativeDirectChatScreenSnapshot?) {
        snapshot = value
        listeners.forEach { it(value) }
    }
}
