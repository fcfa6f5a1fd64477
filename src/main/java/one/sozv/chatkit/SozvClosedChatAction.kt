package one.sozv.chatkit

// Action ids offered for a closed chat.
object SozvClosedChatAction {
    const val RATE = "rate"
    const val COMPLAIN = "complain"
    const val NEW_CHAT = "new_chat"

    /**
     * Each id appears once, in declaration order.
     */
    val ALL: List<String> = listOf(RATE, COMPLAIN, NEW_CHAT)
}
