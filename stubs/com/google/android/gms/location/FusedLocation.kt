// Stand-in for Google Play services location (it needs Play services on a device): the fused
// provider's members that the app calls, handing on to android.location.LocationManager.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

object Priority {
  const val PRIORITY_HIGH_ACCURACY = 100
  const val PRIORITY_BALANCED_POWER_ACCURACY = 102
}

class LocationRequest private constructor(
  val priority: Int,
  val intervalMillis: Long,
  val minUpdateIntervalMillis: Long,
  val minUpdateDistanceMeters: Float,
) {
  class Builder(private val priority: Int, private val intervalMillis: Long) {
    private var minUpdateIntervalMillis = intervalMillis
    private var minUpdateDistanceMeters = 0f

    fun setMinUpdateIntervalMillis(millis: Long) = apply { minUpdateIntervalMillis = millis }

    fun setMinUpdateDistanceMeters(meters: Float) = apply { minUpdateDistanceMeters = meters }

    fun build() = LocationRequest(priority, intervalMillis, minUpdateIntervalMillis, minUpdateDistanceMeters)
  }
}

class LocationResult(val locations: List<Location>) {
  val lastLocation: Location? get() = locations.lastOrNull()
}

abstract class LocationCallback {
  open fun onLocationResult(result: LocationResult) {}
}

class FusedLocationProviderClient internal constructor(context: Context) {
  private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
  private val listeners = HashMap<LocationCallback, LocationListener>()

  /** High accuracy asks the GPS provider, any other priority the network provider. */
  fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
    removeLocationUpdates(callback)
    val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
    // Play services fuses its sources, but this stub reads just one platform provider, chosen by
    // priority.
    val provider = if (request.priority == Priority.PRIORITY_HIGH_ACCURACY) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
    listeners[callback] = listener
    // Only the minimum interval reaches LocationManager, so intervalMillis is ignored. Play
    // services returns a Task here, and this stub returns nothing.
    manager.requestLocationUpdates(provider, request.minUpdateIntervalMillis, request.minUpdateDistanceMeters, listener, looper)
  }

  fun removeLocationUpdates(callback: LocationCallback) {
    listeners.remove(callback)?.let { manager.removeUpdates(it) }
  }
}

object LocationServices {
  @JvmStatic
  fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}
