/*
 * Exposes this library to React Native as one native module and one view manager.
 */
package one.sozv.rn

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers the Sozv native module and the SozvAgentQuickBar view manager.
 */
class SozvChatPackage : ReactPackage {
  /**
   * Each call builds a new module bound to the given context.
   */
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
    listOf(SozvChatModule(context))

  /**
   * The context goes unused here; each view gets its own themed context when created.
   */
  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
    listOf(SozvAgentQuickBarManager())
}
