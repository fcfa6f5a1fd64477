/*
 * Holds everything needed to open or send into one chat, and offers a builder that fills it step
 * by step. `builder` starts with the chat id, both base URLs and the caller-side user ids (current
 * 1, contact 2). Each builder setter replaces the held value with a one-field copy, so a later
 * call to the same setter overrides an earlier one. `build` hands back whatever has accumulated.
 * Fields that no setter covers stay at their defaults.
 */
package one.sozv.chatkit

/**
 * Everything a chat screen or a headless send needs to reach one chat. The flags are nullable so
 * callers can tell "not set" (the screen's default) from an explicit false.
 */
data class SozvChatArgs(
    val chatId: String,
    val apiBaseUrl: String,
    val socketUrl: String,
    val currentUserId: Long,
    val contactUserId: Long,
    val contactName: String? = null,
    val contactAvatarUrl: String? = null,
    val contextLabel: String? = null,
    val chatKind: String? = null,
    val locale: String? = null,
    val callsEnabled: Boolean? = null,
    val isDarkTheme: Boolean? = null,
    val roomToken: String? = null,
    val participantToken: String? = null,
    val reactionsEnabled: Boolean? = null,
    val pinsEnabled: Boolean? = null,
    val secureTasksEnabled: Boolean? = null,
    val messageActionsEnabled: Boolean? = null,
    val agent: SozvChatAgent? = null,
    val initialAction: SozvChatInitialAction? = null,
    val closed: Boolean? = null,
    val closedActions: List<String>? = null,
    val previousChatId: String? = null,
    val closedRating: Int? = null,
    val closedComplained: Boolean? = null,
    val previousMessages: List<SozvChatPreviousMessage>? = null,
    val groupId: Long? = null,
) {
    /**
     * Only `builder` can create one outside this module. The flag setters take a non-null Boolean,
     * so through the builder a flag is either left null or set explicitly.
     */
    class Builder internal constructor(private var args: SozvChatArgs) {
        /** Room chats have no real user ids: the caller side is 1 and the callee side 2. */
        fun room(roomToken: String?, participantToken: String?, calleeSide: Boolean) = apply {
            // This overwrites the ids set by `builder`. For example, calleeSide = true gives
            // currentUserId 2 and contactUserId 1. Null tokens are stored as null.
            args = args.copy(
                roomToken = roomToken,
                participantToken = participantToken,
                currentUserId = if (calleeSide) 2L else 1L,
                contactUserId = if (calleeSide) 1L else 2L,
            )
        }

        fun contactName(value: String?) = apply { args = args.copy(contactName = value) }
        fun contextLabel(value: String?) = apply { args = args.copy(contextLabel = value) }
        fun chatKind(value: String?) = apply { args = args.copy(chatKind = value) }
        fun locale(value: String?) = apply { args = args.copy(locale = value) }
        fun isDarkTheme(value: Boolean?) = apply { args = args.copy(isDarkTheme = value) }
        fun callsEnabled(value: Boolean) = apply { args = args.copy(callsEnabled = value) }
        fun reactionsEnabled(value: Boolean) = apply { args = args.copy(reactionsEnabled = value) }
        fun pinsEnabled(value: Boolean) = apply { args = args.copy(pinsEnabled = value) }
        fun secureTasksEnabled(value: Boolean) = apply { args = args.copy(secureTasksEnabled = value) }
        fun messageActionsEnabled(value: Boolean) = apply { args = args.copy(messageActionsEnabled = value) }
        fun agent(value: SozvChatAgent?) = apply { args = args.copy(agent = value) }
        /**
         * Returns the held instance; later setter calls make new copies and leave it unchanged.
         */
        fun build(): SozvChatArgs = args
    }

    /**
     * The parameter names cross over: chatApiBaseUrl is stored as socketUrl and mediaApiBaseUrl as
     * apiBaseUrl.
     */
    companion object {
        /** The chat runs over the socket at [chatApiBaseUrl]; [mediaApiBaseUrl] serves calls and media. */
        @JvmStatic
        fun builder(chatId: String, chatApiBaseUrl: String, mediaApiBaseUrl: String): Builder =
            Builder(SozvChatArgs(chatId, apiBaseUrl = mediaApiBaseUrl, socketUrl = chatApiBaseUrl, currentUserId = 1L, contactUserId = 2L))
    }
}
