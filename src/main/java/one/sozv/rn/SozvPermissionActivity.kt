package one.sozv.rn

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import java.lang.ref.WeakReference
import one.sozv.chatkit.call.SozvTenantCall

/**
 * The transient microphone gate of an answered incoming call: a translucent window that asks to
 * unlock a locked device, asks for the call's permissions and reports the microphone result to
 * [SozvIncomingCalls.onMicrophoneResult], then finishes.
 */
class SozvPermissionActivity : Activity() {
  private var callId: String? = null
  private var done = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    SozvIncomingCalls.permissionActivity = WeakReference(this)
    callId = intent.getStringExtra(SozvIncomingCalls.EXTRA_CALL_ID)
    // A recreated gate already has its request on screen.
    if (savedInstanceState != null) return
    val keyguard = getSystemService(KeyguardManager::class.java)
    if (keyguard?.isKeyguardLocked == true && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      keyguard.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
        override fun onDismissSucceeded() = ask()
        override fun onDismissCancelled() = report(granted = false, blocked = false, unlocked = false)
        override fun onDismissError() = report(granted = false, blocked = false, unlocked = false)
      })
    } else {
      ask()
    }
  }

  private fun ask() {
    if (done) return
    requestPermissions(SozvTenantCall.requiredPermissions(intent.getBooleanExtra(EXTRA_VIDEO, false)), REQUEST_CODE)
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    if (requestCode != REQUEST_CODE) return
    val index = permissions.indexOf(Manifest.permission.RECORD_AUDIO)
    val granted = index >= 0 && grantResults.getOrNull(index) == PackageManager.PERMISSION_GRANTED
    // A denial with no rationale left to show is final: the system will not ask again.
    val blocked = !granted && !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
    report(granted, blocked, unlocked = true)
  }

  private fun report(granted: Boolean, blocked: Boolean, unlocked: Boolean) {
    if (!done) {
      done = true
      SozvIncomingCalls.onMicrophoneResult(applicationContext, callId, granted, blocked, unlocked)
    }
    finish()
  }

  /** Closes the gate without a result: the call it asked for is already over. */
  fun dismiss() {
    done = true
    finish()
  }

  private companion object {
    const val EXTRA_VIDEO = "one.sozv.rn.incoming.VIDEO"
    const val REQUEST_CODE = 0x1C0
  }
}
