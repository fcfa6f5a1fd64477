package one.sozv.chatkit.voice

import android.os.SystemClock
import android.util.Log

/**
 * Jalons de mesure, tag `SozvAgentVoice`, temps depuis le touché.
 * `adb logcat -s SozvAgentVoice`.
 */
internal class SozvAgentVoiceLog(private val tapAtMs: Long) {
    private val once = HashSet<String>()

    fun mark(name: String, detail: String? = null) {
        // tapAtMs must come from elapsedRealtime too.
        val ms = SystemClock.elapsedRealtime() - tapAtMs
        // A logging failure never reaches the caller.
        runCatching { Log.i(TAG, "mark $name +${ms}ms${detail?.let { " $it" }.orEmpty()}") }
    }

    fun markOnce(name: String, detail: String? = null) {
        // Logs only the first call per name.
        if (once.add(name)) mark(name, detail)
    }

    companion object {
        const val TAG = "SozvAgentVoice"
    }
}
