// Stand-in for the React Native host (no registry serves React Native here): the parts of it that
// start this app. The host builds one React context from the application's packages, creates their
// native modules and view managers, and tells the context which activity is in front. No JS runtime.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>

  fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>>
}

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
}

abstract class ReactNativeHost(private val application: Application) {
  protected abstract fun getPackages(): List<ReactPackage>

  val reactInstanceManager: ReactInstanceManager by lazy { ReactInstanceManager(application, getPackages()) }
}

/** Builds the React context from the packages and keeps it for the host's lifetime. */
class ReactInstanceManager(application: Application, packages: List<ReactPackage>) {
  val currentReactContext = ReactApplicationContext(application)
  val viewManagers: List<ViewManager<*, *>>

  init {
    currentReactContext.nativeModules = packages.flatMap { it.createNativeModules(currentReactContext) }
    viewManagers = packages.flatMap { it.createViewManagers(currentReactContext) }
    currentReactContext.nativeModules.forEach { it.initialize() }
  }

  fun onHostResume(activity: Activity) {
    currentReactContext.currentActivity = activity
  }

  fun onHostDestroy(activity: Activity) {
    if (currentReactContext.currentActivity === activity) currentReactContext.currentActivity = null
  }

  fun destroy() {
    currentReactContext.nativeModules.forEach { it.invalidate() }
    currentReactContext.active = false
  }
}

/** The activity the host runs: it builds the React context and keeps it told of the front activity. */
abstract class ReactActivity : Activity() {
  protected abstract fun getMainComponentName(): String

  private val instanceManager get() = (application as ReactApplication).reactNativeHost.reactInstanceManager

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    instanceManager
  }

  override fun onResume() {
    super.onResume()
    instanceManager.onHostResume(this)
  }

  override fun onDestroy() {
    instanceManager.onHostDestroy(this)
    super.onDestroy()
  }
}
