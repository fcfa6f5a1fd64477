/*
 * Checks the incoming and missed call notifications. ensureCallChannel creates a high-importance
 * channel and returns its id. build turns a Spec into a ringing call notification with
 * full-screen, accept and decline intents, and buildMissed makes a notice that cancels on tap.
 * Once Do Not Disturb policy access is granted, the channel comes back under a different id that
 * can bypass DND, so callers must post on the id returned rather than the one they passed.
 */
package one.sozv.chatkit.call

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.provider.Settings
import one.sozv.chatkit.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SozvIncomingCallNotificationTest {
  private val app = RuntimeEnvironment.getApplication()
  private val nm = app.getSystemService(NotificationManager::class.java)!!

  /**
   * The action's hash code is the request code, so each action string gets its own PendingIntent.
   */
  private fun activity(action: String) =
    PendingIntent.getActivity(app, action.hashCode(), Intent(action).setPackage(app.packageName), PendingIntent.FLAG_IMMUTABLE)

  @Test
  fun ringingNotificationIsPostedOnTheCallChannelWithItsIntents() {
    // The lambda adjusts the channel before it is created, and here it sets a vibration pattern
    // that is read back below.
    val channelId = SozvIncomingCallNotification.ensureCallChannel(app, "sozv_incoming_call", "Incoming calls") {
      it.vibrationPattern = longArrayOf(0, 800, 600)
    }
    assertEquals("sozv_incoming_call", channelId)
    val channel = nm.getNotificationChannel(channelId)
    assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
    assertArrayEquals(longArrayOf(0, 800, 600), channel.vibrationPattern)

    val show = activity("show")
    val accept = activity("accept")
    // Decline is a broadcast while the other intents start activities, and the posted actions must
    // carry these exact objects.
    val decline = PendingIntent.getBroadcast(app, 1, Intent("decline").setPackage(app.packageName), PendingIntent.FLAG_IMMUTABLE)
    val spec = SozvIncomingCallNotification.Spec(
      contactName = "Anna", subtitle = null, isVideo = true, locale = "ru", smallIcon = R.drawable.ic_native_phone_fill,
      accentColor = 0xFF5A82EA.toInt(), contentIntent = show, fullScreenIntent = show, acceptIntent = accept,
      declineIntent = decline, timeoutMs = 38_000,
    )
    // build only returns the notification, and the test posts it itself under an arbitrary id.
    nm.notify(20641, SozvIncomingCallNotification.build(app, channelId, spec))

    val posted = shadowOf(nm).getNotification(20641)
    assertEquals(channelId, posted.channelId)
    assertSame(show, posted.fullScreenIntent)
    assertSame(show, posted.contentIntent)
    // Locale ru selects the labels, with decline listed before accept, matching the order of the
    // intents below.
    assertEquals(listOf("Отклонить", "Принять"), posted.actions.map { it.title.toString() })
    assertEquals(listOf(decline, accept), posted.actions.map { it.actionIntent })
    assertEquals("Anna", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    assertEquals("Входящий видеозвонок", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    assertEquals(Notification.CATEGORY_CALL, posted.category)
    // The notification is ongoing, so it cannot be swiped away while ringing, and it times out
    // after the Spec's 38 seconds.
    assertTrue(posted.flags and Notification.FLAG_ONGOING_EVENT != 0)
    assertEquals(38_000, posted.timeoutAfter)
  }

  @Test
  fun dndAccessIsReportedAndOnceGrantedTheCallChannelRingsThroughIt() {
    // Without policy access, needsDndAccess is true, and the settings intent opens the policy
    // access screen.
    assertTrue(SozvIncomingCallNotification.needsDndAccess(app))
    assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, SozvIncomingCallNotification.dndAccessSettingsIntent().action)

    shadowOf(nm).setNotificationPolicyAccessGranted(true)
    assertFalse(SozvIncomingCallNotification.needsDndAccess(app))
    val channelId = SozvIncomingCallNotification.ensureCallChannel(app, "sozv_incoming_call", "Incoming calls") {}
    // With access granted, the same request yields the _dnd channel, which can bypass DND.
    assertEquals("sozv_incoming_call_dnd", channelId)
    assertTrue(nm.getNotificationChannel(channelId).canBypassDnd())
  }

  @Test
  fun missedCallNotificationOpensTheAppAndOffersACallBackWhenGiven() {
    val open = activity("open")
    // With no call-back intent, the missed notice has no actions, and its text joins name and time
    // with a middle dot.
    val missed = SozvIncomingCallNotification.buildMissed(
      app, "sozv_missed_call",
      SozvIncomingCallNotification.MissedSpec("Anna", "09:41", "en", R.drawable.ic_native_phone_fill, open, null, null),
    )
    assertEquals("Missed call", missed.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    assertEquals("Anna · 09:41", missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    assertSame(open, missed.contentIntent)
    assertTrue(missed.flags and Notification.FLAG_AUTO_CANCEL != 0)
    assertNull(missed.actions)

    val back = activity("back")
    val withCallBack = SozvIncomingCallNotification.buildMissed(
      app, "sozv_missed_call",
      SozvIncomingCallNotification.MissedSpec("Anna", "09:41", "en", R.drawable.ic_native_phone_fill, open, back, null),
    )
    // When a call-back intent is given, it becomes the single action.
    assertSame(back, withCallBack.actions.single().actionIntent)
  }
}
