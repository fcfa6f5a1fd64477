package one.sozv.chatkit.call

import android.app.Notification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SozvOngoingCallServiceTest {
  @Test
  fun liveCallRunsTheForegroundServiceUntilItEnds() {
    val app = RuntimeEnvironment.getApplication()
    SozvOngoingCallService.ensureInstalled(app)
    val ringing = NativeCallScreenSnapshot(
      "s1", "Anna Lee", null, true, false, false, 0.0, false, false, false, false,
      false, false, false, true, 0, false, false, null, emptyList(), null, null,
    )
    NativeCallScreenStore.show(ringing)
    assertNull(shadowOf(app).nextStartedService)

    NativeCallScreenStore.updateCallExtras("s1") { it.copy(isIncoming = false, isConnected = true) }
    val started = shadowOf(app).nextStartedService
    assertEquals(SozvOngoingCallService::class.java.name, started.component?.className)
    val service = Robolectric.buildService(SozvOngoingCallService::class.java, started).create().startCommand(0, 1).get()
    val shown = shadowOf(service).lastForegroundNotification
    assertEquals("Anna Lee", shown.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("End call", shown.actions.single().title)

    NativeCallScreenStore.hide("s1")
    assertEquals(SozvOngoingCallService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
  }
}
