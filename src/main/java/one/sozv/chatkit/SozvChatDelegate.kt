package one.sozv.chatkit

import org.json.JSONObject

/**
 * Host callbacks for chat events.
 *
 * Each callback has a default no-op so a host overrides only what it needs.
 */
public interface SozvChatDelegate {
    /**
     * The visitor pressed a named action button in the chat view. [action] identifies the kind;
     * [payload] carries whatever data that kind needs. The host reads any fields it recognises
     * and ignores the rest.
     */
    public fun onChatAction(action: String, payload: JSONObject) {}

    /** The visitor submitted a complaint [text] about chat [chatId]. */
    public fun onChatComplain(chatId: String, text: String) {}

    /** The visitor submitted a [rating] (with an optional [comment]) for chat [chatId]. */
    public fun onChatRate(chatId: String, rating: Int, comment: String?) {}

    /**
     * The user chose to start a new conversation. [chatId] identifies the new chat; the
     * [previousChatId] and its [previousMessages] are handed over so the host can carry the
     * session forward.
     */
    public fun onChatStartNew(
        chatId: String,
        previousChatId: String,
        previousMessages: List<SozvChatPreviousMessage>
    ) {}

    /** A send-path failure in chat [chatId], with an error [code] and a [message]. */
    public fun onChatSendError(chatId: String, code: String, message: String) {}

    /**
     * The backend rejected the session token on join with [error]. [rejectedToken] is the token
     * the server rejected, or null when not attributed.
     */
    public fun onSessionRejected(error: String, rejectedToken: String?) {}
}
