package one.sozv.rn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the incoming-call notification's **Decline** action. The decline work runs asynchronously and the
 * broadcast is finished once it completes.
 */
class SozvIncomingActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    // A null intent or any other action is ignored.
    if (intent?.action != ACTION) return
    // goAsync keeps the broadcast pending after onReceive returns, until the decline callback
    // calls finish().
    val pending = goAsync()
    SozvIncomingCalls.declineFromNotification(context, intent, intent.getStringExtra(SozvIncomingCalls.EXTRA_CALL_ID)) {
      try {
        pending.finish()
      } catch (ignored: Throwable) {
        // Failures while finishing the broadcast are ignored.
      }
    }
  }

  companion object {
    const val ACTION = "one.sozv.rn.incoming.DECLINE"
  }
}
