package one.sozv.rn

import android.widget.FrameLayout
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.PixelUtil
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import one.sozv.chatkit.SozvAgentQuickBar
import one.sozv.chatkit.SozvAgentQuickBarConfig
import one.sozv.chatkit.SozvChatAgent
import org.json.JSONObject

/**
 * Host container for the SDK quick bar. It gives the bar this view's width, lets the bar choose its own
 * height, lays it out at that size and reports the height to JS through a content-size event whenever it
 * changes. Bar actions are forwarded to JS as action events.
 */
class SozvAgentQuickBarHostView(private val reactContext: ThemedReactContext) : FrameLayout(reactContext) {
  // Props land in any order; applyConfig() builds the config after each update transaction (see manager).
  internal var agentJson: JSONObject? = null
  internal var size: Int = 0
  internal var placeholder: String? = null
  internal var showSuggestions: Boolean = false
  internal var darkTheme: Boolean? = null
  internal var locale: String? = null

  private val bar = SozvAgentQuickBar(reactContext)
  /**
   * -1 never matches a measured height, so the first measurement always reports a height to JS.
   */
  private var lastHeightPx = -1
  private val relayout: Runnable =Runnable { measureAndLayoutBar() }

  init {
    addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    // Every bar action goes to JS as a topAction event whose payload is the action's JSON
    // converted to a map.
    bar.setListener { event -> dispatch(SozvAgentQuickBarManager.EVENT_ACTION, event.toJson().toWritableMap()) }
  }

  internal fun applyConfig() {
    // When fromJson yields no agent, the bar is given a null config.
    val agent = SozvChatAgent.fromJson(agentJson)
    bar.setConfig(
      if (agent != null) {
        SozvAgentQuickBarConfig.builder(agent)
          .size(size)
          .placeholder(placeholder)
          .showSuggestions(showSuggestions)
          .darkTheme(darkTheme)
          .locale(locale)
          .build()
      } else null,
    )
    // Config swapped → the bar height depends on rendered content; re-measure after the relayout settles.
    requestLayout()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // The SDK bar needs the host Activity.
    bar.setActivity(reactContext.currentActivity)
  }

  override fun requestLayout() {
    super.requestLayout()
    // Coalesce: one deferred measure + layout pass once the pending layout settles. The field is still
    // unset when the superclass constructor requests a layout.
    @Suppress("SENSELESS_COMPARISON")
    if (relayout != null) {
      removeCallbacks(relayout)
      post(relayout)
    }
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    // No super — the only child is `bar`, measured and laid out by measureAndLayoutBar().
    measureAndLayoutBar()
  }

  private fun measureAndLayoutBar() {
    val w = width
    // With no width yet there is nothing to fill; the next layout pass measures again.
    if (w <= 0) return
    // Width fills this host exactly; height is left unconstrained so the bar reports its own content height.
    bar.measure(
      MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
    )
    bar.layout(0, 0, w, bar.measuredHeight)

    val hPx = bar.measuredHeight
    if (hPx != lastHeightPx) {
      lastHeightPx = hPx
      // Height goes to JS in density-independent units, e.g. 96 px at density 2.0 reports 48.0.
      val data = Arguments.createMap().apply { putDouble("height", PixelUtil.toDIPFromPixel(hPx.toFloat()).toDouble()) }
      dispatch(SozvAgentQuickBarManager.EVENT_CONTENT_SIZE, data)
    }
  }

  private fun dispatch(name: String, data: WritableMap) {
    // Outside a React context no event can be sent, so the event is dropped.
    val ctx = context as? ReactContext ?: return
    UIManagerHelper.getEventDispatcherForReactTag(ctx, id)?.dispatchEvent(
      SozvAgentQuickBarEvent(UIManagerHelper.getSurfaceId(this), id, name, data),
    )
  }

  private fun JSONObject.toWritableMap(): WritableMap {
    val map = Arguments.createMap()
    val keys = keys()
    while (keys.hasNext()) {
      val k = keys.next()
      when (val v = opt(k)) {
        // JSON nulls become map nulls, every number becomes a double, and arrays or other values
        // fall back to their string form.
        null, JSONObject.NULL -> map.putNull(k)
        is Boolean -> map.putBoolean(k, v)
        is Number -> map.putDouble(k, v.toDouble())
        is String -> map.putString(k, v)
        is JSONObject -> map.putMap(k, v.toWritableMap())
        else -> map.putString(k, v.toString())
      }
    }
    return map
  }

  override fun onDetachedFromWindow() {
    // Drop any pending relayout so it does not run after the view leaves the window.
    removeCallbacks(relayout)
    super.onDetachedFromWindow()
  }
}
