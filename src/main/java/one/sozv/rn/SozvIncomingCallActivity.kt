package one.sozv.rn

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Trampoline activity for incoming calls: hands its intent to [SozvIncomingCalls.onTrampoline] and finishes
 * immediately.
 */
class SozvIncomingCallActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    SozvIncomingCalls.onTrampoline(this, intent)
    finish()
  }

  /**
   * A running instance receives later call intents here and must likewise hand them off and
   * finish.
   */
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    SozvIncomingCalls.onTrampoline(this, intent)
    finish()
  }
}
