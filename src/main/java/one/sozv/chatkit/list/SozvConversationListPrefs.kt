package one.sozv.chatkit.list

/**
 * Persistence for the Closed accordion's expanded state.
 *
 * [SozvConversationListSharedPrefs] is a `SharedPreferences`-backed implementation.
 */
interface SozvConversationListPrefs {
    /**
     * The list state reads this on every access of its closedExpanded, so reads should be cheap.
     */
    var closedExpanded: Boolean
}
