// Stand-in for the React Native host's view events (no registry serves React Native here): events
// dispatched for a view go to a listener that the app start and the tests read.
package com.facebook.react.uimanager.events

import com.facebook.react.bridge.WritableMap

abstract class Event<T : Event<T>>(val surfaceId: Int, val viewTag: Int) {
  abstract fun getEventName(): String

  open fun getEventData(): WritableMap? = null

  open fun canCoalesce(): Boolean = true
}

class EventDispatcher {
  /** Receives each event dispatched to JS for a view. */
  var listener: ((Event<*>) -> Unit)? = null

  fun dispatchEvent(event: Event<*>) {
    listener?.invoke(event)
  }
}
