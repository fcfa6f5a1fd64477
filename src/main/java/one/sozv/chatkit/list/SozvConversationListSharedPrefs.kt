/*
 * Keeps the Closed accordion's expanded flag as one boolean in a private SharedPreferences file
 * taken from the application context, so it reads false until first written.
 */
package one.sozv.chatkit.list

import android.content.Context
import android.content.SharedPreferences

/** A [SozvConversationListPrefs] backed by one shared `SharedPreferences` file. */
class SozvConversationListSharedPrefs(context: Context) : SozvConversationListPrefs {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    override var closedExpanded: Boolean
        get() = prefs.getBoolean(KEY_CLOSED_EXPANDED, false)
        set(value) {
            // apply() commits to memory at once, so the getter sees the new value, and writes to
            // disk in the background.
            prefs.edit().putBoolean(KEY_CLOSED_EXPANDED, value).apply()
        }

    companion object {
        const val PREFS = "one.sozv.chatkit.conversation_list"
        const val KEY_CLOSED_EXPANDED = "closed_expanded"
    }
}
