/*
 * Picks the dictation header's string key, and whether its timer shows, from the engine state and
 * whether a permission is still awaited.
 */
package one.sozv.chatkit

internal object SozvDictationHeader {
    fun statusKey(state: SozvDictationEngine.State, waitingPermission: Boolean): String? = when {
        // PROBLEM and FINISHED take priority over a pending permission; after them, waiting takes
        // priority over PAUSED.
        state == SozvDictationEngine.State.PROBLEM || state == SozvDictationEngine.State.FINISHED -> "dict_title"
        waitingPermission -> "dict_waiting"
        state == SozvDictationEngine.State.PAUSED -> "dict_paused"
        else -> "dict_listening"
    }

    fun showsTimer(state: SozvDictationEngine.State, waitingPermission: Boolean): Boolean =
        !waitingPermission &&
            (state == SozvDictationEngine.State.LISTENING || state == SozvDictationEngine.State.PAUSED)
}
