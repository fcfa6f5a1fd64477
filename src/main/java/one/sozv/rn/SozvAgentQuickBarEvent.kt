package one.sozv.rn

import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

/** React event carrying a quick-bar action or content-size report under the given event name. */
internal class SozvAgentQuickBarEvent(
  surfaceId: Int,
  viewTag: Int,
  private val name: String,
  private val data: WritableMap,
) : Event<SozvAgentQuickBarEvent>(surfaceId, viewTag) {
  /**
   * The name is one of the manager's exported direct event names, so JS receives it under the
   * matching registration name.
   */
  override fun getEventName(): String = name

  override fun getEventData(): WritableMap = data

  // Each action / size report must be delivered, never coalesced.
  override fun canCoalesce(): Boolean = false
}
