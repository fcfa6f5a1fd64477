/*
 * Supplies the preroll Clock from elapsedRealtime, which keeps counting through deep sleep, and
 * runs delayed tasks on the main looper. cancel removes every pending post of that Runnable.
 */
package one.sozv.chatkit.voice

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * 主线程时钟：elapsedRealtime + 主线程 Handler。
 */
class SozvAgentVoiceMainClock : SozvAgentVoicePreroll.Clock {
  private val main = Handler(Looper.getMainLooper())
  override fun now(): Long = SystemClock.elapsedRealtime()
  override fun postDelayed(task: Runnable, delayMs: Long) { main.postDelayed(task, delayMs) }
  override fun cancel(task: Runnable) { main.removeCallbacks(task) }
}
