package one.sozv.chatkit.list

/** One conversation row. */
data class SozvConversationItem @JvmOverloads constructor(
    val id: String,
    val title: String,
    /** Text of the last message, or null for none. */
    val preview: String? = null,
    /** Time of the last message, already formatted for display. */
    val time: String? = null,
    /** Unread messages; above zero the row counts as unread. */
    val unreadCount: Int = 0,
    /** A group conversation. */
    val group: Boolean = false,
    /** The last message is the user's own ("You: …"). */
    val ownMessage: Boolean = false,
    /** A call is going on in this conversation; the row offers to join it. */
    val callInProgress: Boolean = false,
    /** The avatar picture's http(s) address, or null for none. */
    val avatarUrl: String? = null,
)
