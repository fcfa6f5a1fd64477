/*
 * Turns the reminder alarm's broadcast into a shown reminder, passing on the intent's name (empty
 * when missing), its locale and its id (0 when missing).
 */
package one.sozv.chatkit.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Fires the "call back" reminder that [SozvCallReminder.schedule] set an alarm for. */
class SozvCallReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        SozvCallReminder.show(
            context,
            intent.getStringExtra(SozvCallReminder.EXTRA_NAME).orEmpty(),
            intent.getStringExtra(SozvCallReminder.EXTRA_LOCALE),
            intent.getIntExtra(SozvCallReminder.EXTRA_ID, 0),
        )
    }
}
