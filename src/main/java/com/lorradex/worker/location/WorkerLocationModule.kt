/*
 * Connects a location service to React Native JavaScript. start, updateContext and stop send
 * intents to WorkerLocationService, each built from a JavaScript config map. A broadcast receiver,
 * registered in initialize and unregistered in invalidate, turns each location broadcast into a
 * WorkerLocationUpdated JavaScript event, but only while addListener and removeListeners report
 * active subscriptions. The pending-location methods pass data to a SQLite queue store, so
 * JavaScript can enqueue fixes as JSON, read the oldest ones in batches tagged with local_id, and
 * delete them by those ids.
 */
package com.lorradex.worker.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import org.json.JSONObject

class WorkerLocationModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * Counts active JavaScript subscriptions to the location event; the receiver drops broadcasts
   * while the count is zero.
   */
  private var listenerCount = 0
  /**
   * Created on the first call to one of the pending-location methods.
   */
  private val locationQueue by lazy {
    WorkerLocationQueueStore(reactContext)
  }

  private val locationReceiver =
    object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent?) {
        // Skips broadcasts that arrive when nothing in JavaScript is listening, and skips any
        // other action.
        if (listenerCount <= 0 || intent == null || intent.action != WorkerLocationContract.ACTION_LOCATION_UPDATED) {
          return
        }

        // Missing extras become 0, so JavaScript cannot tell an absent value from a real zero.
        val payload = Arguments.createMap().apply {
          putDouble("latitude", intent.getDoubleExtra(WorkerLocationContract.EXTRA_LATITUDE, 0.0))
          putDouble("longitude", intent.getDoubleExtra(WorkerLocationContract.EXTRA_LONGITUDE, 0.0))
          putDouble("accuracy", intent.getDoubleExtra(WorkerLocationContract.EXTRA_ACCURACY, 0.0))
          putDouble("altitude", intent.getDoubleExtra(WorkerLocationContract.EXTRA_ALTITUDE, 0.0))
          putDouble("heading", intent.getDoubleExtra(WorkerLocationContract.EXTRA_HEADING, 0.0))
          putDouble("speed", intent.getDoubleExtra(WorkerLocationContract.EXTRA_SPEED, 0.0))
          // The long timestamp is converted because the bridge map is filled only through
          // putDouble here.
          putDouble(
            "timestamp",
            intent.getLongExtra(WorkerLocationContract.EXTRA_TIMESTAMP, 0L).toDouble(),
          )
          putDouble(
            "altitudeAccuracy",
            intent.getDoubleExtra(WorkerLocationContract.EXTRA_ALTITUDE_ACCURACY, 0.0),
          )
        }

        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit(WorkerLocationContract.EVENT_LOCATION_UPDATED, payload)
      }
    }

  override fun getName(): String = "WorkerLocationService"

  override fun initialize() {
    super.initialize()
    val filter = IntentFilter(WorkerLocationContract.ACTION_LOCATION_UPDATED)
    // Android 13 and later take the flag directly, and older versions go through ContextCompat.
    // Both paths mark the receiver as not exported, so it does not receive broadcasts sent by
    // other apps.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      reactContext.registerReceiver(
        locationReceiver,
        filter,
        Context.RECEIVER_NOT_EXPORTED,
      )
    } else {
      @Suppress("UnspecifiedRegisterReceiverFlag")
      ContextCompat.registerReceiver(
        reactContext,
        locationReceiver,
        filter,
        ContextCompat.RECEIVER_NOT_EXPORTED,
      )
    }
  }

  override fun invalidate() {
    // runCatching absorbs the exception that unregisterReceiver throws if the receiver is not
    // registered.
    runCatching { reactContext.unregisterReceiver(locationReceiver) }
    super.invalidate()
  }

  @ReactMethod
  fun start(config: ReadableMap, promise: Promise) {
    try {
      val intent =
        createServiceIntent(WorkerLocationContract.ACTION_START, config)
      // Any exception thrown while starting the service rejects the promise with the start-failed
      // code.
      ContextCompat.startForegroundService(reactContext, intent)
      promise.resolve(null)
    } catch (error: Throwable) {
      promise.reject("WORKER_LOCATION_START_FAILED", error)
    }
  }

  @ReactMethod
  fun updateContext(config: ReadableMap) {
    // Resends the full config with the update action; this method has no promise, so nothing is
    // reported back to JavaScript.
    val intent =
      createServiceIntent(WorkerLocationContract.ACTION_UPDATE, config)
    reactContext.startService(intent)
  }

  @ReactMethod
  fun stop(promise: Promise) {
    try {
      reactContext.stopService(Intent(reactContext, WorkerLocationService::class.java))
      promise.resolve(null)
    } catch (error: Throwable) {
      promise.reject("WORKER_LOCATION_STOP_FAILED", error)
    }
  }

  @ReactMethod
  fun enqueuePendingLocation(locationJson: String, promise: Promise) {
    runCatching {
      // Malformed JSON throws in the JSONObject constructor and rejects the promise with the
      // write-failed code.
      locationQueue.enqueue(JSONObject(locationJson))
    }.onSuccess {
      promise.resolve(null)
    }.onFailure { error ->
      promise.reject("WORKER_LOCATION_QUEUE_WRITE_FAILED", error)
    }
  }

  @ReactMethod
  fun getPendingLocations(limit: Double, promise: Promise) {
    runCatching {
      // The JavaScript number is truncated to an Int, and the batch goes back as a JSON array
      // string.
      locationQueue.getBatch(limit.toInt()).toString()
    }.onSuccess { batch ->
      promise.resolve(batch)
    }.onFailure { error ->
      promise.reject("WORKER_LOCATION_QUEUE_READ_FAILED", error)
    }
  }

  @ReactMethod
  fun removePendingLocations(ids: ReadableArray, promise: Promise) {
    runCatching {
      // JavaScript numbers arrive as doubles, so each id is read as a double and truncated to the
      // long row id.
      val localIds = (0 until ids.size()).map { index -> ids.getDouble(index).toLong() }
      locationQueue.remove(localIds)
    }.onSuccess {
      promise.resolve(null)
    }.onFailure { error ->
      promise.reject("WORKER_LOCATION_QUEUE_DELETE_FAILED", error)
    }
  }

  @ReactMethod
  fun addListener(eventName: String) {
    if (eventName == WorkerLocationContract.EVENT_LOCATION_UPDATED) {
      // Only subscriptions to the location event are counted; other event names leave the count
      // unchanged.
      listenerCount += 1
    }
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // Clamped at zero, so removing 3 listeners when the count is 1 gives 0.
    listenerCount = (listenerCount - count).coerceAtLeast(0)
  }

  /**
   * Every intent carries all ten keys. Absent or null config entries become null, false or 0, so
   * the service cannot tell a missing key from an explicit false or 0.
   */
  private fun createServiceIntent(actionName: String, config: ReadableMap): Intent {
    return Intent(reactContext, WorkerLocationService::class.java).apply {
      action = actionName
      putExtra("host", config.getStringOrNull("host"))
      putExtra("token", config.getStringOrNull("token"))
      putExtra("appId", config.getStringOrNull("appId"))
      putExtra("language", config.getStringOrNull("language"))
      putExtra("notificationTitle", config.getStringOrNull("notificationTitle"))
      putExtra("notificationDescription", config.getStringOrNull("notificationDescription"))
      putExtra("publishViaHttp", config.getBooleanOrFalse("publishViaHttp"))
      putExtra("publishIntervalMs", config.getLongOrZero("publishIntervalMs"))
      // Both ids are truncated from a double to an Int, for example 12.9 becomes 12.
      putExtra("workdayId", config.getIntOrZero("workdayId"))
      putExtra("orderId", config.getIntOrZero("orderId"))
    }
  }

  private fun ReadableMap.getStringOrNull(key: String): String? {
    // hasKey and isNull are checked first, so a missing or null entry yields the default instead
    // of reaching the typed getter.
    return if (hasKey(key) && !isNull(key)) getString(key) else null
  }

  private fun ReadableMap.getIntOrZero(key: String): Int {
    return if (hasKey(key) && !isNull(key)) getDouble(key).toInt() else 0
  }

  private fun ReadableMap.getLongOrZero(key: String): Long {
    return if (hasKey(key) && !isNull(key)) getDouble(key).toLong() else 0L
  }

  private fun ReadableMap.getBooleanOrFalse(key: String): Boolean {
    return hasKey(key) && !isNull(key) && getBoolean(key)
  }
}
