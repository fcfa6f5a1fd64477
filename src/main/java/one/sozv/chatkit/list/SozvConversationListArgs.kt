package one.sozv.chatkit.list

/** What the host sets on the list view; pass new ones through [SozvConversationListState.update]. */
data class SozvConversationListArgs @JvmOverloads constructor(
    /** Language of the built-in strings; null follows the app and device (see [SozvConversationListStrings]). */
    val locale: String? = null,
    /** Replacements for built-in strings, by key. */
    val strings: Map<String, String>? = null,
    val searchReveal: SozvConversationSearchReveal = SozvConversationSearchReveal.ALWAYS,
    /** How many Closed conversations one [SozvConversationListDataSource.loadClosed] asks for. */
    val closedPageSize: Int = 20,
    val supportRowDecorator: SozvSupportRowDecorator? = null,
)
