/*
 * Drives the dictation sheet that SozvDictation.show opens inside MainActivity, feeding it partial
 * and final results through Robolectric's speech-recognizer shadow. The helpers gather every shown
 * view of the latest dialog, tap views by text or content description, and read the recognised
 * words from the WordFlowLayout, so the tests check what the user sees. Each listener callback is
 * recorded as a string, which shows both which outcome happened and that it happened once. The
 * cases cover listening, editing words, closing, a missing recognizer, and microphone permission
 * that is denied or granted later.
 */
package one.sozv.chatkit

import android.Manifest
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.speech.SpeechRecognizer
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.lorradex.MainActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSpeechRecognizer

/** The dictation sheet, opened through SozvDictation.show. */
@RunWith(RobolectricTestRunner::class)
class SozvDictationSheetTest {
  private val outcomes = mutableListOf<String>()
  private val listener = object : SozvDictationListener {
    override fun onDone(result: SozvDictationResult) { outcomes += "done:${result.text}" }
    override fun onCancel() { outcomes += "cancel" }
    override fun onUnavailable(reason: String) { outcomes += "unavailable:$reason" }
  }

  /**
   * Grants microphone access and sets on-device recognition before show, because the sheet's first
   * state depends on both.
   */
  private fun open(mic: Boolean = true, recognizer: Boolean = true): ActivityController<MainActivity> {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    if (mic) shadowOf(controller.get().application).grantPermissions(Manifest.permission.RECORD_AUDIO)
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(recognizer)
    SozvDictation.show(controller.get(), SozvDictationOptions.builder().build(), listener)
    // Runs posted work so the sheet's first state is drawn before the test looks.
    idle(0)
    return controller
  }

  private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  private fun hear(vararg phrases: String, final: Boolean = false) {
    val bundle = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(*phrases)) }
    // Results are delivered to the most recently created recognizer.
    val shadow = Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    if (final) shadow.triggerOnResults(bundle) else shadow.triggerOnPartialResults(bundle)
    idle(0)
  }

  /**
   * Only views that are currently shown count, so the sheet's hidden states never match a tap or a
   * text check.
   */
  private fun views(): List<View> = ShadowDialog.getLatestDialog().window!!.decorView.all().filter { it.isShown }

  private fun View.all(): List<View> =
    if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).all() } else listOf(this)

  private fun tap(label: String) =
    views().first { (it as? TextView)?.text?.toString() == label || it.contentDescription == label }.performClick()

  private fun shows(text: String) = views().any { (it as? TextView)?.text?.toString() == text }

  /**
   * drop(1) skips the layout itself, which all() lists first, and leaves only the word views.
   */
  private fun words() = views().filterIsInstance<WordFlowLayout>().single().all().drop(1).map { (it as TextView).text.toString() }

  @Test
  fun recognisedWordsShowAndDoneGivesTheTextAndTime() {
    open()
    assertTrue(shows("Listening…"))
    hear("hello")
    hear("hello there")
    // A later partial result replaces the earlier one instead of adding to it, so there are two
    // words, not three.
    assertEquals(listOf("hello", "there"), words())
    hear("hello there friend", final = true)
    assertEquals(listOf("hello", "there", "friend"), words())
    // The elapsed timer reads in m:ss form and is still under ten seconds at this point.
    assertTrue(views().any { (it as? TextView)?.text?.matches(Regex("0:0\\d")) == true })

    tap("Done")
    idle(1200)
    // Done reports the final phrase with its words joined by spaces.
    assertEquals(listOf("done:hello there friend"), outcomes)
    assertFalse(ShadowDialog.getLatestDialog().isShowing)
  }

  @Test
  fun anEmptyResultGivesDoneWithEmptyText() {
    open()
    // A final result with no phrases leaves the placeholder on screen, and Done then yields empty
    // text.
    hear(final = true)
    assertTrue(shows("Start talking — the text appears here"))
    tap("Done")
    idle(1200)
    assertEquals(listOf("done:"), outcomes)
  }

  @Test
  fun tappingAWordAndSavingANewValueReplacesIt() {
    open()
    hear("meet at nine", final = true)
    // Tapping a word opens its edit field; on save, a value with several words splits into
    // separate words.
    tap("nine")
    assertTrue(shows("Fix the word. Leave it empty to remove it"))
    views().filterIsInstance<EditText>().single().setText("ten thirty")
    tap("Save")
    assertEquals(listOf("meet", "at", "ten", "thirty"), words())
    tap("meet")
    // Delete removes the word that was tapped.
    tap("Delete")
    assertEquals(listOf("at", "ten", "thirty"), words())
  }

  @Test
  fun closeGivesCancel() {
    open()
    hear("draft")
    tap("Close")
    assertEquals(listOf("cancel"), outcomes)
    assertFalse(ShadowDialog.getLatestDialog().isShowing)
    // Close also destroys the recognizer.
    assertTrue(Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed)
  }

  @Test
  fun noRecognitionServiceShowsTheProblemAndCloseGivesUnavailable() {
    open(recognizer = false)
    assertTrue(shows("Speech recognition is not available on this device"))
    // There is no Done button here, so Close is the only way out and it reports dict_unavailable.
    assertFalse(shows("Done"))
    tap("Close")
    assertEquals(listOf("unavailable:dict_unavailable"), outcomes)
  }

  @Test
  fun withoutTheMicrophoneTheSheetAsksAndADenialOffersSettings() {
    val controller = open(mic = false)
    // The sheet asks for exactly one permission, the microphone.
    assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(controller.get()).lastRequestedPermission.requestedPermissions.single())
    assertTrue(shows("Waiting for the microphone…"))
    // Pausing and resuming the activity makes the sheet check the permission again; since it is
    // still not granted, the sheet shows the denial with a Settings button.
    controller.pause().resume()
    assertTrue(shows("No microphone access. Allow it in Settings."))
    tap("Settings")
    // Settings opens the app's details page.
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(controller.get()).nextStartedActivity.action)
    tap("Close")
    assertEquals(listOf("unavailable:dict_denied"), outcomes)
  }

  @Test
  fun aGrantAfterAskingStartsListening() {
    val controller = open(mic = false)
    // The grant happens while the request is pending, and the resume then lets the sheet see it.
    shadowOf(controller.get().application).grantPermissions(Manifest.permission.RECORD_AUDIO)
    controller.pause().resume()
    assertTrue(shows("Listening…"))
    hear("yes")
    assertEquals(listOf("yes"), words())
  }
}
