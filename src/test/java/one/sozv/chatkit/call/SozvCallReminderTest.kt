/*
 * Checks that scheduling a call-back reminder sets an elapsed-realtime wakeup alarm. It also
 * checks that firing that alarm's PendingIntent posts a notification on the reminder channel,
 * titled in the locale passed to schedule.
 */
package one.sozv.chatkit.call

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SozvCallReminderTest {
  @Test
  fun remindMePostsTheCallBackNotificationWhenItsAlarmFires() {
    val app = RuntimeEnvironment.getApplication()
    SozvCallReminder.schedule(app, "Anna", "ru")
    val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
    assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type)

    // Sends the alarm's PendingIntent directly rather than waiting for the alarm to go off, then
    // idles the looper so whatever it starts runs before the notification is read.
    alarm.operation!!.send()
    shadowOf(Looper.getMainLooper()).idle()
    val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
    assertEquals("Перезвонить: Anna", posted.extras.getString(Notification.EXTRA_TITLE))
    assertEquals(SozvCallReminder.CHANNEL_ID, posted.channelId)
  }
}
