/*
 * Hands React Native one native module, built with the app's React context, and no view managers.
 */
package com.lorradex.worker.location

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers the WorkerLocationService module. */
class WorkerLocationPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(WorkerLocationModule(reactContext))

  /**
   * The list is empty, so this package adds no native UI components.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
