/*
 * Drives the worker-location native module as JS does, against a local HTTP backend: each test
 * starts tracking through the module, runs the foreground service the module launched, feeds GPS
 * fixes through the shadow LocationManager and polls on the test thread until the backend or the
 * pending queue changes. State is shared through the events list filled by the device-event
 * listener, the fix counter that moves each fix north, and the backend, which some tests close and
 * recreate on the same port to make an outage or a rotated token.
 */
package com.lorradex.worker.location

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import backend.Backend
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.PromiseImpl
import com.lorradex.MainActivity
import com.lorradex.MainApplication
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** The worker-location jobs, called as JS calls them through the module that the app start registers. */
@RunWith(RobolectricTestRunner::class)
class WorkerLocationTest {
  private lateinit var app: Application
  private lateinit var module: WorkerLocationModule
  private val events = mutableListOf<Pair<String, Any?>>()
  private var backend = Backend(token = "worker-token", appId = "lorradex")
  private var fixes = 0

  @Before
  fun startApp() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    app = activity.application
    val context = (app as MainApplication).reactNativeHost.reactInstanceManager.currentReactContext
    // Catches every event the module emits toward JS, so tests can check what JS would have
    // received.
    context.deviceEventListener = { name, data -> events.add(name to data) }
    module = context.getNativeModule("WorkerLocationService") as WorkerLocationModule
    // Permission and an enabled GPS provider are set up front; the permission test revokes the
    // grant before starting.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
  }

  @After
  fun stopBackend() = backend.close()

  /**
   * Publishes over HTTP to the backend with a 1 ms interval, far below the 3 s between fixes;
   * extra pairs come last in the map sum, so a key such as "token" replaces the default.
   */
  private fun config(vararg extra: Pair<String, Any?>) = JavaOnlyMap.from(
    mapOf("host" to backend.url + "/", "token" to "worker-token", "appId" to "lorradex", "publishViaHttp" to true, "publishIntervalMs" to 1.0) + extra,
  )

  /** Starts tracking through the module and runs the service it started. */
  private fun start(vararg extra: Pair<String, Any?>): ServiceController<WorkerLocationService> {
    val promise = PromiseImpl()
    module.start(config(*extra), promise)
    // The start promise must have resolved with null before any service intent is expected.
    assertEquals(true to null, promise.settled to promise.value)
    // Robolectric only records the started service, so the test builds it from that intent and
    // delivers startCommand itself with startId 1.
    val intent = shadowOf(app).nextStartedService
    return Robolectric.buildService(WorkerLocationService::class.java, intent).create().startCommand(0, 1)
  }

  /** A fix from the GPS provider, 10 m north of the previous one and 3 s later. */
  private fun fix(): Location {
    fixes += 1
    // Each fix is 3 s after the last and 0.0001° further north, so the third fix sits at latitude
    // 55.7503.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
    val location = Location(LocationManager.GPS_PROVIDER).apply {
      latitude = 55.75 + fixes * 0.0001
      longitude = 37.61
      accuracy = 4f
      time = System.currentTimeMillis()
      elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
    shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
    // Idling the main looper hands the simulated fix to listeners registered on it.
    shadowOf(Looper.getMainLooper()).idle()
    return location
  }

  /**
   * Up to 1500 rounds of 20 ms, about 30 s, giving the background sends time to reach the backend.
   */
  private fun waitFor(condition: () -> Boolean) {
    repeat(1500) {
      if (condition()) return
      Thread.sleep(20)
    }
    error("timed out")
  }

  /**
   * Asks the module for up to 100 queued points; the promise value is a JSON array string, parsed
   * here.
   */
  private fun pending(): JSONArray = PromiseImpl().also { module.getPendingLocations(100.0, it) }.let { JSONArray(it.value as String) }

  @Test
  fun eachFixReachesJsAndTheServer() {
    module.addListener(WorkerLocationContract.EVENT_LOCATION_UPDATED)
    val service = start("notificationTitle" to "On shift").get()

    val notification = shadowOf(service).lastForegroundNotification
    assertEquals("On shift", shadowOf(notification).contentTitle)
    assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)

    val first = fix()
    waitFor { backend.location.points.size == 1 }
    Thread.sleep(300) // the send ends after the server answers; a fix meanwhile would be queued
    val second = fix()
    waitFor { backend.location.points.size == 2 }

    // Both points come in as single "my" publishes, unlike the "batch" entries after an outage.
    assertEquals(listOf("my", "my"), backend.location.points.map { it.first })
    assertEquals(second.latitude, backend.location.points[1].second.getDouble("latitude"), 1e-9)
    // The events JS received carry each fix's latitude, in the order the fixes came.
    val sent = events.filter { it.first == "WorkerLocationUpdated" }.map { (it.second as JavaOnlyMap).getDouble("latitude") }
    assertEquals(listOf(first.latitude, second.latitude), sent)
  }

  @Test
  fun fixesQueuedWhileTheServerIsDownAreFlushedInABatch() {
    start()
    // The port is kept so the new backend listens where the service's saved host already points.
    val port = backend.port
    backend.close()
    fix()
    // A fix sent while nothing answers stays in the pending queue, one entry per fix.
    waitFor { pending().length() == 1 }
    fix()
    waitFor { pending().length() == 2 }

    backend = Backend(token = "worker-token", appId = "lorradex", port = port)
    fix()
    waitFor { pending().length() == 0 }
    // Once the server is back, the new fix goes as a "my" publish and the two queued fixes follow
    // as a batch, leaving the queue empty.
    assertEquals(listOf("my", "batch", "batch"), backend.location.points.map { it.first })
  }

  @Test
  fun aWrongTokenIsRefusedAndThePointDropped() {
    start("token" to "stale")
    fix()
    // Exactly one request is refused; the point is neither stored nor queued, so a refused token
    // is not retried.
    waitFor { backend.location.refusedRequests.get() == 1 }
    assertTrue(backend.location.points.isEmpty())
    assertEquals(0, pending().length())
  }

  @Test
  fun noEventReachesJsWhileNoListenerIsSubscribed() {
    module.addListener(WorkerLocationContract.EVENT_LOCATION_UPDATED)
    // More listeners are removed than were added, and with HTTP publishing off no location event
    // may reach JS.
    module.removeListeners(2)
    start("publishViaHttp" to false)
    fix()
    assertTrue(events.isEmpty())
  }

  @Test
  fun withoutLocationPermissionTheServiceStopsItself() {
    shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val service = start().get()
    // The service is started without the location permission and must have called stopSelf.
    assertTrue(shadowOf(service).isStoppedBySelf)
  }

  @Test
  fun updateContextChangesTheSavedConfigurationAndStopEndsTracking() {
    val controller = start()
    // updateContext saves the rotated token and starts the service again; that second intent is
    // delivered here as startId 2.
    module.updateContext(config("token" to "rotated"))
    controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
    backend.close()
    // The replacement backend accepts only the rotated token, so the point arriving proves the
    // service switched to the new config.
    backend = Backend(token = "rotated", appId = "lorradex", port = backend.port)
    fix()
    waitFor { backend.location.points.size == 1 }

    val promise = PromiseImpl()
    module.stop(promise)
    // stop must ask the system to stop the worker service; after onDestroy a further fix must not
    // reach the server.
    assertEquals(WorkerLocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    controller.destroy()
    fix()
    Thread.sleep(300)
    assertEquals(1, backend.location.points.size)
  }

  @Test
  fun pendingQueueMethods() {
    // Two points are queued out of time order, and a payload that is not JSON is rejected with the
    // write-failed code.
    module.enqueuePendingLocation("""{"latitude":1,"time":2000,"event_id":"b"}""", PromiseImpl())
    module.enqueuePendingLocation("""{"latitude":2,"time":1000,"event_id":"a"}""", PromiseImpl())
    val bad = PromiseImpl().also { module.enqueuePendingLocation("not json", it) }
    assertEquals("WORKER_LOCATION_QUEUE_WRITE_FAILED", bad.errorCode)

    val queued = pending()
    // The queue comes back ordered by time, "a" at 1000 before "b" at 2000, each with a local_id
    // to remove it by.
    assertEquals(listOf("a", "b"), (0 until queued.length()).map { queued.getJSONObject(it).getString("event_id") })

    // An empty id list resolves with null and leaves both points queued.
    val none = PromiseImpl().also { module.removePendingLocations(JavaOnlyArray(), it) }
    assertEquals(true to null, none.settled to none.value)
    assertEquals(2, pending().length())
    // Removing the first point's local_id leaves only "b".
    module.removePendingLocations(JavaOnlyArray().apply { pushDouble(queued.getJSONObject(0).getLong("local_id").toDouble()) }, PromiseImpl())
    assertEquals("b", pending().getJSONObject(0).getString("event_id"))
  }
}
