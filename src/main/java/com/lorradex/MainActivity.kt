/*
 * Opens the React Native screen and renders the JavaScript component registered under the name
 * "lorradex".
 */
package com.lorradex

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {
  override fun getMainComponentName(): String = "lorradex"
}
