/*
 * Puts Android's on-device speech recognizer behind the preroll Recognizer interface. Start
 * creates an instance on first use, or reuses the held one, and attaches a listener that passes
 * readiness, level, partial, final and error callbacks to the caller's Events. It then listens
 * with a free-form, offline-preferred intent that asks for partial results. Stop asks the current
 * instance to finish, while release cancels and destroys it. The companion offers capability,
 * permission and microphone-busy checks.
 */
package one.sozv.chatkit.voice

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import androidx.core.content.ContextCompat
import one.sozv.chatkit.SozvDictationEngine

/**
 * The on-device `SpeechRecognizer` as the press-moment transcript source.
 * Keeps one created instance across presses and only creates a new one
 * after [release].
 */
class SozvAgentVoiceRecognizer(context: Context, private val locale: String?) :
  SozvAgentVoicePreroll.Recognizer {
  private val appContext = context.applicationContext
  private var recognizer: SpeechRecognizer? = null

  override fun start(events: SozvAgentVoicePreroll.Events) {
    // Creates a recognizer only when none is held, which happens on the first start or after
    // release.
    val rec = recognizer ?: create()?.also { recognizer = it }
    if (rec == null) {
      // Creation gives null below API 31 or when the platform throws, and that case is reported as
      // a client error rather than thrown.
      events.onError(SpeechRecognizer.ERROR_CLIENT)
      return
    }
    // Each start sets a new listener, so callbacks go to this press's events and not an earlier
    // one's.
    rec.setRecognitionListener(
      object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) = events.onReady()
        override fun onRmsChanged(rmsdB: Float) = events.onRms(rmsdB)
        override fun onPartialResults(partialResults: Bundle?) {
          best(partialResults)?.let { events.onPartial(it) }
        }
        // Passes null to onFinal when there is no non-blank hypothesis, while partials with none
        // are dropped.
        override fun onResults(results: Bundle?) = events.onFinal(best(results))
        override fun onError(error: Int) {
          Log.i(SozvAgentVoiceLog.TAG, "preroll recognizer error $error")
          events.onError(error)
        }
        override fun onBeginningOfSpeech() {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
      },
    )
    val intent =
      Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, SozvDictationEngine.recognitionLocale(locale))
        .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
        .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, appContext.packageName)
    runCatching { rec.startListening(intent) }.onFailure {
      Log.w(SozvAgentVoiceLog.TAG, "preroll startListening failed: ${it.message}")
      // Drops the failed instance before reporting, so the next start builds a fresh one.
      release()
      events.onError(SpeechRecognizer.ERROR_CLIENT)
    }
  }

  override fun stop() {
    runCatching { recognizer?.stopListening() }
  }

  override fun release() {
    val rec = recognizer ?: return
    // The field is cleared before cancel and destroy, so a throw there still leaves no stale
    // instance.
    recognizer = null
    runCatching {
      rec.cancel()
      rec.destroy()
    }
  }

  private fun create(): SpeechRecognizer? {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
    return runCatching { SpeechRecognizer.createOnDeviceSpeechRecognizer(appContext) }.getOrNull()
  }

  /**
   * Uses the top-ranked hypothesis and treats a blank one as no result.
   */
  private fun best(results: Bundle?): String? =
    results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.takeIf { it.isNotBlank() }

  companion object {
    /** Whether on-device recognition is available. */
    fun isSupported(context: Context): Boolean =
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        runCatching { SpeechRecognizer.isOnDeviceRecognitionAvailable(context.applicationContext) }.getOrDefault(false)

    fun hasPermission(context: Context): Boolean =
      ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED

    /**
     * Best effort: whether any recording is currently active; no audio
     * service or a throw answers false.
     */
    fun micBusy(context: Context): Boolean {
      val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return false
      return runCatching { audio.activeRecordingConfigurations.isNotEmpty() }.getOrDefault(false)
    }
  }
}
