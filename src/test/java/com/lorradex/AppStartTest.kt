/*
 * Launches the main activity under Robolectric so the React Native host builds its instance,
 * prints each native module with its @ReactMethod names and each view manager, then asserts that
 * the two modules and the quick-bar view manager are registered and that the React context holds
 * this activity.
 */
package com.lorradex

import com.facebook.react.bridge.ReactMethod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Starts the app as the README's start command does, and prints what JS would find registered. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun startRegistersTheNativeModulesAndViewManagers() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val instance = (activity.application as MainApplication).reactNativeHost.reactInstanceManager
    val context = instance.currentReactContext
    for (module in context.nativeModules) {
      // Only methods annotated for JS are kept, and they are sorted so the printed list reads the
      // same on every run.
      val methods = module.javaClass.methods.filter { it.isAnnotationPresent(ReactMethod::class.java) }.map { it.name }.sorted()
      println("native module ${module.getName()}: ${methods.joinToString()}")
    }
    instance.viewManagers.forEach { println("view manager ${it.getName()}") }

    assertTrue(context.getNativeModule("WorkerLocationService") != null)
    assertTrue(context.getNativeModule("SozvChat") != null)
    assertTrue(instance.viewManagers.any { it.getName() == "SozvAgentQuickBar" })
    assertEquals(activity, context.currentActivity)
  }
}
