package one.sozv.chatkit

/**
 * What the chat screen shows: its args, with the values derived from them.
 */
data class NativeDirectChatScreenSnapshot(val args: SozvChatArgs) {
    val chatId: String get() = args.chatId
    val socketUrl: String get() = args.socketUrl
    val currentUserId: Long get() = args.currentUserId
    val contactUserId: Long get() = args.contactUserId
    val roomToken: String? get() = args.roomToken
    val participantToken: String? get() = args.participantToken

    /** Calls are on unless the host switched them off. */
    val callsEnabled: Boolean get() = args.callsEnabled != false
    val isCompatRoomMode: Boolean get() = SozvChatHeadlessSend.isCompat(args)

    /** A null or non-positive groupId counts as 0. */
    val normalizedGroupId: Long get() = args.groupId?.takeIf { it > 0L } ?: 0L
    val isGroupChat: Boolean get() = args.chatKind == "group" || normalizedGroupId > 0L
    val chatKind: String get() = if (isGroupChat) "group" else args.chatKind ?: "direct"
}
