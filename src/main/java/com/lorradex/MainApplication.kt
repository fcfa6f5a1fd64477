/*
 * Hosts React Native for the app, and its host hands React two packages: the worker location
 * package and the chat package, whose native modules the JavaScript side can call.
 */
package com.lorradex

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.lorradex.worker.location.WorkerLocationPackage
import one.sozv.rn.SozvChatPackage

class MainApplication : Application(), ReactApplication {
  override val reactNativeHost: ReactNativeHost =
    object : ReactNativeHost(this) {
      override fun getPackages(): List<ReactPackage> = listOf(WorkerLocationPackage(), SozvChatPackage())
    }
}
