/*
 * String keys shared between WorkerLocationModule and the location service it starts: the service
 * actions, the broadcast action and JavaScript event for new fixes, and the intent extras for each
 * fix.
 */
package com.lorradex.worker.location

object WorkerLocationContract {
  const val ACTION_START = "com.lorradex.worker.location.START"
  const val ACTION_UPDATE = "com.lorradex.worker.location.UPDATE"
  const val ACTION_STOP = "com.lorradex.worker.location.STOP"
  const val ACTION_LOCATION_UPDATED = "com.lorradex.worker.LOCATION_UPDATED"

  const val EVENT_LOCATION_UPDATED = "WorkerLocationUpdated"

  const val EXTRA_LATITUDE = "latitude"
  const val EXTRA_LONGITUDE = "longitude"
  const val EXTRA_ACCURACY = "accuracy"
  const val EXTRA_ALTITUDE = "altitude"
  const val EXTRA_HEADING = "heading"
  const val EXTRA_SPEED = "speed"
  /**
   * The timestamp is the only extra that the module reads as a long; the other fix extras are read
   * as doubles.
   */
  const val EXTRA_TIMESTAMP = "timestamp"
  const val EXTRA_ALTITUDE_ACCURACY = "altitudeAccuracy"
}
