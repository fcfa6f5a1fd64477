package one.sozv.rn

import com.facebook.react.bridge.Dynamic
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import org.json.JSONArray
import org.json.JSONObject

/**
 * View manager for the **SozvAgentQuickBar** view, which mounts the Android SDK's quick bar inside
 * [SozvAgentQuickBarHostView]. Props are collected on the host view and applied once per update transaction;
 * bar actions and content-size changes are exported as direct events.
 */
class SozvAgentQuickBarManager : SimpleViewManager<SozvAgentQuickBarHostView>() {
  override fun getName(): String = NAME

  override fun createViewInstance(context: ThemedReactContext): SozvAgentQuickBarHostView = SozvAgentQuickBarHostView(context)

  @ReactProp(name = "agent")
  fun setAgent(view: SozvAgentQuickBarHostView, value: ReadableMap?) {
    // Kept as JSON for SozvChatAgent.fromJson in applyConfig; a null prop clears the agent.
    view.agentJson = value?.toJson()
  }

  @ReactProp(name = "size")
  fun setSize(view: SozvAgentQuickBarHostView, value: String?) {
    // "large" (case-insensitive, trimmed) selects size 1; anything else is 0.
    view.size = if (value?.trim()?.lowercase() == "large") 1 else 0
  }

  @ReactProp(name = "placeholder")
  fun setPlaceholder(view: SozvAgentQuickBarHostView, value: String?) {
    view.placeholder = value
  }

  @ReactProp(name = "showSuggestions")
  fun setShowSuggestions(view: SozvAgentQuickBarHostView, value: Boolean) {
    view.showSuggestions = value
  }

  @ReactProp(name = "isDarkTheme")
  fun setIsDarkTheme(view: SozvAgentQuickBarHostView, value: Dynamic?) {
    // Only a real boolean sets the theme; null or a value of any other type leaves it null.
    view.darkTheme = if (value == null || value.isNull || value.type != ReadableType.Boolean) null else value.asBoolean()
  }

  @ReactProp(name = "locale")
  fun setLocale(view: SozvAgentQuickBarHostView, value: String?) {
    view.locale = value
  }

  // Rebuild the SDK config once per React commit after all props are set.
  override fun onAfterUpdateTransaction(view: SozvAgentQuickBarHostView) {
    super.onAfterUpdateTransaction(view)
    // Building here instead of in each setter creates one config per commit, with all of that
    // commit's props in place.
    view.applyConfig()
  }

  /**
   * Maps the top* names the host dispatches under to the JS callback props onAction and
   * onContentSize.
   */
  override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> = mapOf(
    EVENT_ACTION to mapOf("registrationName" to "onAction"),
    EVENT_CONTENT_SIZE to mapOf("registrationName" to "onContentSize"),
  )

  companion object {
    const val NAME = "SozvAgentQuickBar"
    const val EVENT_ACTION = "topAction"

    // The host measures the bar's content height and reports it here so the JS side can size the view.
    const val EVENT_CONTENT_SIZE = "topContentSize"
  }
}

// Converts a React map into a JSONObject, recursing into nested maps and lists.
private fun ReadableMap.toJson(): JSONObject = jsonValue(toHashMap()) as JSONObject

/**
 * Null becomes JSONObject.NULL because put() with null would drop the key; other scalars pass
 * through unchanged.
 */
private fun jsonValue(value: Any?): Any = when (value) {
  null -> JSONObject.NULL
  is Map<*, *> -> JSONObject().apply { value.forEach { (k, v) -> put(k.toString(), jsonValue(v)) } }
  is List<*> -> JSONArray().apply { value.forEach { put(jsonValue(it)) } }
  else -> value
}
