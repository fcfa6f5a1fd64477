package one.sozv.chatkit.list

/** The list's filter chips; the view filters the rows it already has. */
enum class SozvConversationFilter {
    ALL, UNREAD, GROUPS,
}
