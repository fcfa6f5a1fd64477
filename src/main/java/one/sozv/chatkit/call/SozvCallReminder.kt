/*
 * Schedules a one-shot alarm that later broadcasts to SozvCallReminderReceiver with the caller
 * name, locale and a request id, and builds the reminder notification. One id serves as the
 * broadcast request code and an extra in schedule, and as the notification id and activity request
 * code in show.
 */
package one.sozv.chatkit.call

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import one.sozv.chatkit.R

/** Best-effort local reminder for a user-scheduled call. */
object SozvCallReminder {

    private const val TAG = "SozvCallReminder"
    const val CHANNEL_ID = "sozv_call_reminder"
    /**
     * Ten minutes: 10 × 60 × 1000 = 600000 ms.
     */
    const val DELAY_MS: Long = 10L * 60L * 1000L
    const val EXTRA_NAME = "sozv.reminder.name"
    const val EXTRA_LOCALE = "sozv.reminder.locale"
    const val EXTRA_ID = "sozv.reminder.id"

    fun schedule(context: Context, callerName: String, locale: String?, delayMs: Long = DELAY_MS) {
        val app = context.applicationContext
        // Hashing the name with the current uptime gives reminders for the same caller at
        // different moments distinct request codes, so FLAG_UPDATE_CURRENT does not make one
        // overwrite another.
        val id = (callerName + SystemClock.elapsedRealtime()).hashCode()
        val pi = PendingIntent.getBroadcast(
            app, id,
            Intent(app, SozvCallReminderReceiver::class.java)
                .putExtra(EXTRA_NAME, callerName)
                .putExtra(EXTRA_LOCALE, locale)
                .putExtra(EXTRA_ID, id),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Without an AlarmManager the method returns and nothing is scheduled.
        val am = app.getSystemService(AlarmManager::class.java) ?: return
        runCatching {
            // An inexact alarm on the uptime clock that wakes the device; any thrown error is
            // logged, not rethrown.
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs, pi)
        }.onFailure { Log.w(TAG, "schedule failed: ${it.message}") }
        Log.i(TAG, "reminder in ${delayMs / 1000}s")
    }

    internal fun show(context: Context, callerName: String, locale: String?, id: Int) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Channels exist only from API 26; the channel is created once, and its localized name is
        // fixed at creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, NativeCallL10n.t("Remind me", locale),
                    NotificationManager.IMPORTANCE_HIGH)
            )
        }
        // With no launch activity this is null, and the notification is posted without a tap
        // action.
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        val pi = open?.let {
            PendingIntent.getActivity(context, id, it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_native_phone_fill)
            .setContentTitle(NativeCallL10n.t("Call back {name}", locale).replace("{name}", callerName))
            .setContentText(NativeCallL10n.t("You asked to be reminded about this call", locale))
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .apply { if (pi != null) setContentIntent(pi) }
            .build()
        // The CHANNEL_ID tag plus id identifies the notification, so a second show with the same
        // id replaces it.
        runCatching { nm.notify(CHANNEL_ID, id, notification) }
            .onFailure { Log.w(TAG, "notify failed: ${it.message}") }
    }
}
