/*
 * Implements SozvChatSendClock by posting callbacks to a main-looper Handler, which is created
 * lazily on first use.
 */
package one.sozv.chatkit

import android.os.Handler
import android.os.Looper

/** Clock, переносящий callback на main looper. */
internal object MainLooperClock : SozvChatSendClock {
  private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }

  override fun post(block: () -> Unit) {
    handler.post { block() }
  }

  override fun schedule(delayMs: Long, block: () -> Unit): () -> Unit {
    val runnable = Runnable { block() }
    handler.postDelayed(runnable, delayMs)
    // Calling the returned function removes the delayed callback if it has not run yet.
    return { handler.removeCallbacks(runnable) }
  }
}
