// Stand-in for the React Native host's bridge (no registry serves React Native here): native
// modules, the React context, promises and the UI thread. What native code sends to JS goes to
// listeners that the app start and the tests read.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.uimanager.events.EventDispatcher

interface NativeModule {
  fun getName(): String

  fun initialize() {}

  fun invalidate() {}
}

interface JavaScriptModule

@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
  open fun getConstants(): Map<String, Any>? = null
}

open class ReactContext(base: Context) : ContextWrapper(base) {
  open var currentActivity: Activity? = null
  internal var active = true

  /** Receives each device event (name, data) that native code emits to JS. */
  open var deviceEventListener: ((String, Any?) -> Unit)? = null
  open val eventDispatcher = EventDispatcher()

  fun hasActiveReactInstance(): Boolean = active

  @Suppress("UNCHECKED_CAST")
  fun <T : JavaScriptModule> getJSModule(cls: Class<T>): T {
    check(cls == DeviceEventManagerModule.RCTDeviceEventEmitter::class.java) { "no JS module ${cls.name}" }
    return DeviceEventManagerModule.RCTDeviceEventEmitter { name, data -> deviceEventListener?.invoke(name, data) } as T
  }
}

class ReactApplicationContext(context: Context) : ReactContext(context.applicationContext) {
  var nativeModules: List<NativeModule> = emptyList()
    internal set

  fun getNativeModule(name: String): NativeModule? = nativeModules.firstOrNull { it.getName() == name }
}

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, message: String?, throwable: Throwable?)

  fun reject(code: String, throwable: Throwable?)
}

/** A promise as JS holds it: once settled, its value or its rejection can be read. */
class PromiseImpl : Promise {
  var settled = false
    private set
  var value: Any? = null
    private set
  var errorCode: String? = null
    private set
  var errorMessage: String? = null
    private set

  override fun resolve(value: Any?) = settle(value, null, null)

  override fun reject(code: String, message: String?) = settle(null, code, message)

  override fun reject(code: String, message: String?, throwable: Throwable?) = settle(null, code, message ?: throwable?.message)

  override fun reject(code: String, throwable: Throwable?) = settle(null, code, throwable?.message)

  private fun settle(value: Any?, code: String?, message: String?) {
    check(!settled) { "promise settled twice" }
    settled = true
    this.value = value
    errorCode = code
    errorMessage = message
  }
}

object UiThreadUtil {
  private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

  @JvmStatic
  fun runOnUiThread(runnable: Runnable) {
    mainHandler.post(runnable)
  }
}
