/*
 * Runs a foreground service that requests fused location fixes, rebroadcasts each fix inside the
 * app package, and posts single fixes over HTTP no more often than the configured interval. Start
 * and update intents save server, auth, notification and publishing settings into private shared
 * preferences, and every later step reads them back from there. Posts run on one background thread
 * guarded by an atomic flag. A fix that arrives while a post is running, or whose post hits a
 * server error or exception, goes into a local queue. After a successful single post, that queue
 * is drained in batches of up to 500.
 */
package com.lorradex.worker.location

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.lorradex.MainActivity
import com.lorradex.R
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * Foreground service that tracks the worker's location, broadcasts every fix inside the app and
 * publishes fixes over HTTP. Fixes that cannot be sent are queued locally and uploaded later in
 * batches.
 */
class WorkerLocationService : Service() {

    /**
     * Assigned in onCreate and used by the start, stop and destroy paths to register and remove
     * the callback.
     */
    private lateinit var locationClient: FusedLocationProviderClient
    /**
     * A single thread, so a post and the queue flush it triggers never overlap with another post
     * from this service.
     */
    private val requestExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Set when handleLocation claims a post and cleared only after the executor task, including
     * any queue flush, has finished.
     */
    private val requestInProgress = AtomicBoolean(false)
    /**
     * Lazy so the service context is touched only after the service is attached, not during
     * construction.
     */
    private val locationQueue by lazy { WorkerLocationQueueStore(this) }
    private val preferences by lazy {
        getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)
    }

    /**
     * Last fix seen, kept only to derive a bearing for the next fix when the provider reports
     * none.
     */
    private var previousLocation: Location? = null
    /**
     * Wall-clock time of the last fix that was posted or queued; starting at 0 lets the first fix
     * pass the throttle.
     */
    private var lastPublishedAt = 0L

    /**
     * Runs on the main looper and uses only the newest fix of each result, ignoring older fixes
     * batched with it.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            val location = result.lastLocation ?: return
            handleLocation(location)
        }
    }

    override fun onCreate() {
        super.onCreate()
        locationClient = LocationServices.getFusedLocationProviderClient(this)
        createNotificationChannel()
    }

    /**
     * A null intent, as after a sticky restart, or an unknown action skips saving and resumes with
     * the stored settings.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            WorkerLocationContract.ACTION_STOP -> {
                stopTracking()
                return START_NOT_STICKY
            }

            WorkerLocationContract.ACTION_START,
            WorkerLocationContract.ACTION_UPDATE -> saveConfiguration(intent)
        }

        // Enter foreground mode before requesting location updates.
        startForeground(NOTIFICATION_ID, createNotification())
        startLocationUpdates()

        return START_STICKY
    }

    /**
     * Binding is not supported; clients control the service only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Interrupts a running post; points already handed to the queue store are left there.
     */
    override fun onDestroy() {
        locationClient.removeLocationUpdates(locationCallback)
        requestExecutor.shutdownNow()
        super.onDestroy()
    }

    /**
     * Either fine or coarse permission is enough to track; with neither, the service stops itself
     * instead of running with no updates.
     */
    private fun startLocationUpdates() {
        val hasFineLocation =
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        val hasCoarseLocation =
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

        if (!hasFineLocation && !hasCoarseLocation) {
            stopTracking()
            return
        }

        // The interval and minimum interval are both 2000 ms and the minimum distance is 5 m, so
        // fixes arrive at most every 2 s and only after moving at least 5 m.
        val request = LocationRequest.Builder(
            // Request the most precise location providers available on the device.
            Priority.PRIORITY_HIGH_ACCURACY,
            LOCATION_INTERVAL_MS,
        )
            .setMinUpdateIntervalMillis(LOCATION_INTERVAL_MS)
            .setMinUpdateDistanceMeters(MIN_DISTANCE_METERS)
            .build()

        // Replace any request previously registered with this callback.
        locationClient.removeLocationUpdates(locationCallback)
        locationClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
    }

    /**
     * Example: a fix with no bearing 1.5 m from the previous one gets null, sent as heading -1.0
     * in the broadcast and bearing 0 in JSON; at 3 m away it gets bearingTo from the previous fix.
     */
    private fun handleLocation(location: Location) {
        // Without a reported bearing, derive it from two sufficiently distant fixes.
        val bearing = when {
            location.hasBearing() -> location.bearing
            previousLocation != null &&
                previousLocation!!.distanceTo(location) >= MIN_HEADING_DISTANCE_METERS ->
                previousLocation!!.bearingTo(location)
            else -> null
        }
        // Replaced even when no bearing was derived, so the next derivation always compares
        // against the immediately preceding fix.
        previousLocation = location

        // setPackage limits delivery to receivers inside this app.
        val broadcast = Intent(WorkerLocationContract.ACTION_LOCATION_UPDATED).apply {
            setPackage(packageName)
            putExtra(WorkerLocationContract.EXTRA_LATITUDE, location.latitude)
            putExtra(WorkerLocationContract.EXTRA_LONGITUDE, location.longitude)
            putExtra(WorkerLocationContract.EXTRA_ACCURACY, location.accuracy.toDouble())
            putExtra(WorkerLocationContract.EXTRA_ALTITUDE, location.altitude)
            putExtra(WorkerLocationContract.EXTRA_HEADING, bearing?.toDouble() ?: -1.0)
            putExtra(WorkerLocationContract.EXTRA_SPEED, location.speed.toDouble())
            putExtra(WorkerLocationContract.EXTRA_TIMESTAMP, location.time)
            // Vertical accuracy exists only from API 26 and only when the fix has it; otherwise
            // 0.0 is sent.
            putExtra(
                WorkerLocationContract.EXTRA_ALTITUDE_ACCURACY,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy()) {
                    location.verticalAccuracyMeters.toDouble()
                } else {
                    0.0
                },
            )
        }
        sendBroadcast(broadcast)

        // Publishing is on by default when no setting has been saved.
        if (!preferences.getBoolean(KEY_PUBLISH_VIA_HTTP, true)) return
        val now = System.currentTimeMillis()
        // Example: interval 5000, last publish at 10000, now 14000 gives 4000 < 5000 and the fix
        // is skipped; at 15000 it passes. Stored values of 0 or less fall back to 5000.
        val intervalMs = preferences
            .getLong(KEY_PUBLISH_INTERVAL_MS, DEFAULT_SERVER_PUBLISH_INTERVAL_MS)
            .takeIf { it > 0L } ?: DEFAULT_SERVER_PUBLISH_INTERVAL_MS
        if (now - lastPublishedAt < intervalMs) return

        // If the flag was already set, the timestamp is still advanced, so the queue receives at
        // most one point per interval while a post is slow.
        if (!requestInProgress.compareAndSet(false, true)) {
            // A request is still running; queue this point for a later batch upload.
            lastPublishedAt = now
            locationQueue.enqueue(createLocationJson(location, bearing))
            return
        }

        lastPublishedAt = now
        // The finally block clears the flag even if publishLocation throws, so later fixes can
        // post again.
        requestExecutor.execute {
            try {
                publishLocation(location, bearing)
            } finally {
                requestInProgress.set(false)
            }
        }
    }

    /**
     * Without a saved host or a non-blank token, the fix is neither posted nor queued.
     */
    private fun publishLocation(location: Location, bearing: Float?) {
        val payload = createLocationJson(location, bearing)
        val commonOrigin = preferences.getString(KEY_HOST, null) ?: return
        // Trailing slashes are trimmed so a host ending in '/' joins the path without a double
        // slash.
        val host = commonOrigin.trimEnd('/')
        val token = preferences.getString(KEY_TOKEN, null)?.takeIf(String::isNotBlank) ?: return
        val appId = preferences.getString(KEY_APP_ID, "") ?: ""
        val endpoint = URL(
            "$host/api/location/my?app_id=${appId.encode()}",
        )
        // A new connection is opened per post and disconnected in the finally block.
        val connection = endpoint.openConnection() as HttpURLConnection

        try {
            connection.apply {
                requestMethod = "POST"
                connectTimeout = REQUEST_TIMEOUT_MS
                readTimeout = REQUEST_TIMEOUT_MS
                doOutput = true
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept-Language", preferences.getString(KEY_LANGUAGE, "") ?: "")
            }
            val requestPayload = JSONObject().put("location", payload).toString()
            connection.outputStream.use { output ->
                output.write(requestPayload.toByteArray(Charsets.UTF_8))
            }

            // A 2xx flushes the queue on this executor thread; 5xx queues the point for a batch;
            // any other status, such as 4xx, drops it.
            val statusCode = connection.responseCode
            when {
                statusCode in 200..299 -> flushPendingLocations()
                statusCode in 500..599 -> locationQueue.enqueue(payload)
                else -> Unit
            }
        } catch (e: Exception) {
            // Preserve the point when the connection drops during the request.
            locationQueue.enqueue(payload)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Time falls back to the current clock when the provider reports 0; workday and order ids are
     * stored as 0 when unset and omitted from the JSON then.
     */
    private fun createLocationJson(location: Location, bearing: Float?): JSONObject {
        return JSONObject().apply {
            put("latitude", location.latitude)
            put("longitude", location.longitude)
            put("accuracy", location.accuracy)
            put("bearing", bearing ?: 0f)
            put("speed", location.speed)
            put("time", location.time.takeIf { it > 0L } ?: System.currentTimeMillis())
            val workdayId = preferences.getInt(KEY_WORKDAY_ID, 0)
            if (workdayId > 0) put("workday_id", workdayId)
            val orderId = preferences.getInt(KEY_ORDER_ID, 0)
            if (orderId > 0) put("order_id", orderId)
        }
    }

    /**
     * Each pass reads up to 500 stored samples, uploads them, and removes them by local_id only
     * after the upload counts as done; it stops when the queue is empty or an upload fails,
     * leaving the rest for the next successful post.
     */
    private fun flushPendingLocations() {
        while (true) {
            val samples = locationQueue.getBatch(PENDING_LOCATIONS_BATCH_SIZE)
            if (samples.length() == 0) return

            val localIds = mutableListOf<Long>()
            val points = JSONArray()
            for (index in 0 until samples.length()) {
                val sample = samples.getJSONObject(index)
                localIds.add(sample.getLong("local_id"))
                points.put(createBatchPoint(sample))
            }

            if (!uploadPendingLocations(points)) return
            locationQueue.remove(localIds)
        }
    }

    /**
     * Maps a stored sample to the batch point shape: accuracy is not carried over, the stored
     * event_id becomes point_id, and missing bearing or speed become 0.0.
     */
    private fun createBatchPoint(sample: JSONObject): JSONObject {
        return JSONObject().apply {
            put("latitude", sample.optDouble("latitude"))
            put("longitude", sample.optDouble("longitude"))
            put("time", sample.optLong("time"))
            put("bearing", sample.optDouble("bearing", 0.0))
            put("speed", sample.optDouble("speed", 0.0))
            put("point_id", sample.optString("event_id"))
        }
    }

    /**
     * Returns true for 2xx and also 4xx, so a batch the server rejects is removed instead of being
     * resent on every flush. Missing config, 5xx, other statuses or an exception return false and
     * keep the batch queued.
     */
    private fun uploadPendingLocations(points: JSONArray): Boolean {
        val commonOrigin = preferences.getString(KEY_HOST, null) ?: return false
        val host = commonOrigin.trimEnd('/')
        val token = preferences.getString(KEY_TOKEN, null)?.takeIf(String::isNotBlank) ?: return false
        val appId = preferences.getString(KEY_APP_ID, "") ?: ""
        val endpoint = URL("$host/api/location/batch?app_id=${appId.encode()}")
        val connection = endpoint.openConnection() as HttpURLConnection

        return try {
            connection.apply {
                requestMethod = "POST"
                connectTimeout = REQUEST_TIMEOUT_MS
                readTimeout = REQUEST_TIMEOUT_MS
                doOutput = true
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept-Language", preferences.getString(KEY_LANGUAGE, "") ?: "")
            }
            val requestPayload = JSONObject()
                .put("points", points)
                .put("source", "app")
                .toString()
            connection.outputStream.use { output ->
                output.write(requestPayload.toByteArray(Charsets.UTF_8))
            }
            val statusCode = connection.responseCode
            statusCode in 200..299 || statusCode in 400..499
        } catch (e: Exception) {
            false
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Strings are overwritten only when present in the intent, but the publish flag, interval and
     * ids reset to their defaults when absent; for example, an update without workdayId stores 0,
     * dropping workday_id from later payloads.
     */
    private fun saveConfiguration(intent: Intent) {
        preferences.edit().apply {
            intent.getStringExtra(KEY_HOST)?.let { putString(KEY_HOST, it) }
            intent.getStringExtra(KEY_TOKEN)?.let { putString(KEY_TOKEN, it) }
            intent.getStringExtra(KEY_APP_ID)?.let { putString(KEY_APP_ID, it) }
            intent.getStringExtra(KEY_LANGUAGE)?.let { putString(KEY_LANGUAGE, it) }
            intent.getStringExtra(KEY_NOTIFICATION_TITLE)?.let {
                putString(KEY_NOTIFICATION_TITLE, it)
            }
            intent.getStringExtra(KEY_NOTIFICATION_DESCRIPTION)?.let {
                putString(KEY_NOTIFICATION_DESCRIPTION, it)
            }
            putBoolean(KEY_PUBLISH_VIA_HTTP, intent.getBooleanExtra(KEY_PUBLISH_VIA_HTTP, true))
            val intervalMs = intent.getLongExtra(KEY_PUBLISH_INTERVAL_MS, DEFAULT_SERVER_PUBLISH_INTERVAL_MS)
            putLong(
                KEY_PUBLISH_INTERVAL_MS,
                intervalMs.takeIf { it > 0L } ?: DEFAULT_SERVER_PUBLISH_INTERVAL_MS,
            )
            putInt(KEY_WORKDAY_ID, intent.getIntExtra(KEY_WORKDAY_ID, 0))
            putInt(KEY_ORDER_ID, intent.getIntExtra(KEY_ORDER_ID, 0))

            // apply writes to disk asynchronously, but later reads in this process see the new
            // values at once.
            apply()
        }
    }

    /**
     * Title and text come from saved preferences with built-in defaults; tapping opens
     * MainActivity, and the pending intent is immutable as required from API 31.
     */
    private fun createNotification(): Notification {
        val launchIntent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(
                preferences.getString(KEY_NOTIFICATION_TITLE, "Location tracking is active"),
            )
            .setContentText(
                preferences.getString(
                    KEY_NOTIFICATION_DESCRIPTION,
                    "Your location is being updated during the shift",
                ),
            )
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    /**
     * Channels exist only from API 26; low importance keeps the ongoing notification silent.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val channel = NotificationChannel(
            CHANNEL_ID,
            "Worker location",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Location updates during an active shift"
            setShowBadge(false)
        }
        val notificationManager = getSystemService(NotificationManager::class.java)!!
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Removing updates first stops new fixes from arriving while the notification is removed and
     * the service stops.
     */
    private fun stopTracking() {
        locationClient.removeLocationUpdates(locationCallback)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * URL-encodes query values as UTF-8 so app ids with reserved characters stay inside the app_id
     * parameter.
     */
    private fun String.encode(): String {
        return URLEncoder.encode(this, Charsets.UTF_8.name())
    }

    /**
     * The KEY_ constants serve both as preference keys and as intent extra names read by
     * saveConfiguration.
     */
    private companion object {
        const val CHANNEL_ID = "worker_location_tracking"
        const val NOTIFICATION_ID = 4107
        const val LOCATION_INTERVAL_MS = 2_000L
        const val DEFAULT_SERVER_PUBLISH_INTERVAL_MS = 5_000L
        const val REQUEST_TIMEOUT_MS = 20_000
        const val PENDING_LOCATIONS_BATCH_SIZE = 500
        const val PENDING_LOCATIONS_ENDPOINT = "/location/batch"
        const val MIN_DISTANCE_METERS = 5f
        const val MIN_HEADING_DISTANCE_METERS = 2f

        const val PREFERENCES_NAME = "worker_location_tracking"
        const val KEY_HOST = "host"
        const val KEY_TOKEN = "token"
        const val KEY_APP_ID = "appId"
        const val KEY_LANGUAGE = "language"
        const val KEY_NOTIFICATION_TITLE = "notificationTitle"
        const val KEY_NOTIFICATION_DESCRIPTION = "notificationDescription"
        const val KEY_PUBLISH_VIA_HTTP = "publishViaHttp"
        const val KEY_PUBLISH_INTERVAL_MS = "publishIntervalMs"
        const val KEY_WORKDAY_ID = "workdayId"
        const val KEY_ORDER_ID = "orderId"
    }
}
