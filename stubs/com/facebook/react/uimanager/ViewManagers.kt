// Stand-in for the React Native host's UI manager (no registry serves React Native here): view
// managers create their views, and JS props reach the @ReactProp setters once per update
// transaction, as the host applies a commit.
package com.facebook.react.uimanager

import android.content.Context
import android.content.res.Resources
import android.view.View
import com.facebook.react.bridge.DynamicFromObject
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.EventDispatcher

/** The context a view manager's views get: the host activity's, with the app's React context behind it. */
class ThemedReactContext(val reactApplicationContext: ReactApplicationContext, base: Context) : ReactContext(base) {
  override var currentActivity
    get() = reactApplicationContext.currentActivity
    set(value) { reactApplicationContext.currentActivity = value }
  override var deviceEventListener
    get() = reactApplicationContext.deviceEventListener
    set(value) { reactApplicationContext.deviceEventListener = value }
  override val eventDispatcher get() = reactApplicationContext.eventDispatcher
}

abstract class ViewManager<T : View, C> {
  abstract fun getName(): String

  protected abstract fun createViewInstance(reactContext: ThemedReactContext): T

  protected open fun onAfterUpdateTransaction(view: T) {}

  open fun getExportedCustomDirectEventTypeConstants(): Map<String, Any>? = null

  /** Creates the view for React tag [tag]. */
  fun createView(tag: Int, reactContext: ThemedReactContext): T = createViewInstance(reactContext).also { it.id = tag }

  /** Applies one commit of JS props: each named prop goes to its @ReactProp setter, then the transaction ends. */
  fun updateProperties(view: T, props: ReadableMap) {
    val values = props.toHashMap()
    for (setter in javaClass.methods) {
      val name = setter.getAnnotation(ReactProp::class.java)?.name ?: continue
      if (!values.containsKey(name)) continue
      val value = values[name]
      setter.invoke(this, view, when (setter.parameterTypes[1]) {
        ReadableMap::class.java -> (value as Map<*, *>?)?.let { JavaOnlyMap.readable(it) }
        com.facebook.react.bridge.Dynamic::class.java -> DynamicFromObject(value)
        Boolean::class.javaPrimitiveType -> value as Boolean? ?: false
        else -> value
      })
    }
    onAfterUpdateTransaction(view)
  }
}

abstract class SimpleViewManager<T : View> : ViewManager<T, Any>()

object PixelUtil {
  @JvmStatic
  fun toDIPFromPixel(value: Float): Float = value / Resources.getSystem().displayMetrics.density
}

object UIManagerHelper {
  @JvmStatic
  fun getEventDispatcherForReactTag(context: ReactContext, reactTag: Int): EventDispatcher? = context.eventDispatcher

  /** Views of the classic renderer belong to no Fabric surface. */
  @JvmStatic
  fun getSurfaceId(view: View): Int = -1
}
