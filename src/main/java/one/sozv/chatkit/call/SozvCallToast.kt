/*
 * Builds banner specs for call outcomes (ended, busy, declined, failed, transferred, audio-route
 * failure, reconnecting) and presents them through SozvNotice on the main thread. Outcome toasts
 * go through showAfterCallScreen, which waits for a foreground activity other than
 * NativeCallActivity before presenting. The reconnecting banner is shown and hidden directly, and
 * RECONNECT_KEY ties the two together. The spec builders are public and take an optional locale
 * for NativeCallL10n, so they can be built without presenting anything.
 */
package one.sozv.chatkit.call

import android.os.Handler
import android.os.Looper
import android.util.Log
import one.sozv.chatkit.R
import one.sozv.chatkit.SozvForeground
import one.sozv.chatkit.SozvNotice
import java.util.Locale

/**
 * Call-outcome toasts:
 *  - the callee already on another call → "Line busy — name is on another call"
 *  - the callee rejected the call     → "Call declined — name"
 *  - the call ended → "Call ended — name · 03:42 · Call back"
 */
object SozvCallToast {

    /**
     * Every present and dismiss is posted to this main-looper handler, so the public show and hide
     * methods can be called from any thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private const val TAG = "SozvCallToast"
    /**
     * Used as the display time by every spec built here.
     */
    private const val DURATION_MS = 4000L

    fun showEnded(name: String, durationSec: Long, onCallBack: (() -> Unit)?) {
        // ENDED_TITLE is used as a translation key, not as display text.
        showEnded(name, durationSec, ENDED_TITLE, onCallBack)
    }

    // The title key lets the caller say who ended the call (e.g. PEER_ENDED_TITLE).
    internal fun showEnded(
        name: String,
        durationSec: Long,
        titleKey: String,
        onCallBack: (() -> Unit)?,
    ) {
        // Only the title key differs from the public overload. The spec is built with the default
        // locale.
        showAfterCallScreen(endedSpec(name, durationSec, onCallBack, titleKey = titleKey))
    }

    fun showBusy(name: String) {
        // An empty name yields an empty body; see busySpec.
        showAfterCallScreen(busySpec(name))
    }

    fun showDeclined(name: String) {
        // The banner body is the trimmed name, or empty.
        showAfterCallScreen(declinedSpec(name))
    }

    fun showFailed(message: String?) {
        // A null message yields an empty body under the FAILED_TITLE heading.
        showAfterCallScreen(failedSpec(message))
    }

/**
 * Unlike the other titles, this title is shown as given and is not passed through NativeCallL10n.
 */
internal fun showTransferred(title: String, body: String?) {
    showAfterCallScreen(
        SozvNotice.Spec(
            kind = SozvNotice.Kind.BANNER,
            title = title,
            body = body?.trim().orEmpty(),
            icon = R.drawable.ic_native_forward,
            tone = SozvNotice.Tone.CALL_MUTE,
            duration = DURATION_MS,
            singleTap = true,
        ),
    )
}

    // Waits for a foreground activity other than the call screen whose decor is
    // attached to a window, retrying up to 12 times. After the last attempt the
    // notice is still shown on a non-call-screen activity, otherwise skipped.
    private fun showAfterCallScreen(spec: SozvNotice.Spec, attempt: Int = 0) {
        // The first check runs after 120 ms and each retry after 180 ms. With up to 12 retries,
        // the notice lands within about 120 + 12 × 180 = 2280 ms or is dropped.
        handler.postDelayed({
            val activity = SozvForeground.activity()
            val onCallScreen = activity is NativeCallActivity
            // A null window token means the activity's decor is not yet attached, so presenting
            // now could fail.
            val ready = activity != null && !onCallScreen && activity.window?.decorView?.windowToken != null
            if (!ready && attempt < 12) {
                showAfterCallScreen(spec, attempt + 1)
                return@postDelayed
            }
            // Once retries run out, the window-token check is dropped. Only a missing activity or
            // the call screen itself causes a skip.
            val host = if (activity != null && !onCallScreen) activity else null
            if (host == null) {
                Log.i(TAG, "toast skipped title=${spec.title} attempt=$attempt activity=${activity?.javaClass?.simpleName}")
                return@postDelayed
            }
            Log.i(TAG, "toast on ${host.javaClass.simpleName} title=${spec.title} attempt=$attempt")
            SozvNotice.present(host, spec)
        }, if (attempt == 0) 120L else 180L)
    }

    // `showReconnecting` / `hideReconnecting` frame a connection drop on a live
    // call with a durable banner keyed by RECONNECT_KEY.
    fun showReconnecting() {
        // There is no retry or call-screen check here, so the banner appears on whatever activity
        // is in front, including the call screen. With no foreground activity, it is dropped.
        handler.post {
            val activity = SozvForeground.activity() ?: return@post
            SozvNotice.present(activity, reconnectingSpec())
        }
    }

    fun hideReconnecting() {
        handler.post {
            // Dismisses only when SozvNotice reports the reconnect key as showing, so another
            // notice on screen is left alone.
            if (SozvNotice.isShowing(RECONNECT_KEY)) SozvNotice.dismiss()
        }
    }

    fun showAudioRouteFailed(route: String, actual: String) {
        handler.post {
            val activity = SozvForeground.activity() ?: return@post
            SozvNotice.present(activity, audioRouteFailedSpec(route, actual))
        }
    }

    fun audioRouteFailedSpec(route: String, actual: String, locale: String? = null): SozvNotice.Spec {
        // The placeholders are replaced after translation, so every translated template must keep
        // {route} and {actual} verbatim.
        val title = NativeCallL10n.t("Couldn't switch audio to “{route}” — now: {actual}", locale)
            .replace("{route}", route.trim())
            .replace("{actual}", actual.trim())
        return SozvNotice.Spec(
            kind = SozvNotice.Kind.BANNER,
            title = title,
            icon = R.drawable.ic_native_speaker_wave_3_fill,
            tone = SozvNotice.Tone.CALL_WARN,
            duration = DURATION_MS,
            singleTap = true,
        )
    }

    /**
     * Shared by reconnectingSpec's persistKey and the isShowing check in hideReconnecting.
     * Changing one without the other breaks hiding.
     */
    const val RECONNECT_KEY = "call-reconnecting"
    // Title keys, translated through NativeCallL10n.
    const val PEER_ENDED_TITLE = "The other person ended the call"
    const val ENDED_TITLE = "Call ended"
    const val FAILED_TITLE = "Couldn't place the call"

    /**
     * Durable with a persistKey, unlike the other specs, so hideReconnecting can find it by key.
     */
    fun reconnectingSpec(locale: String? = null) = SozvNotice.Spec(
        kind = SozvNotice.Kind.BANNER,
        title = NativeCallL10n.t("Reconnecting…", locale),
        body = NativeCallL10n.t("The connection dropped, the call will continue on its own", locale),
        icon = R.drawable.ic_native_wifi,
        tone = SozvNotice.Tone.CALL_WARN,
        duration = DURATION_MS,
        durable = true,
        persistKey = RECONNECT_KEY,
        singleTap = true,
    )

    fun endedSpec(
        name: String,
        durationSec: Long,
        onCallBack: (() -> Unit)?,
        locale: String? = null,
        titleKey: String = ENDED_TITLE,
    ): SozvNotice.Spec {
        // For example, 222 s with name " Ann " gives the body "Ann · 03:42". A blank name gives
        // just "03:42".
        val duration = formatDuration(durationSec)
        val who = name.trim()
        return SozvNotice.Spec(
            kind = SozvNotice.Kind.BANNER,
            title = NativeCallL10n.t(titleKey, locale),
            body = if (who.isNotEmpty()) "$who · $duration" else duration,
            icon = R.drawable.ic_native_phone_down_fill,
            tone = SozvNotice.Tone.CALL_MUTE,
            actions = listOfNotNull(
                onCallBack?.let {
                    // Added only when onCallBack is non-null. Otherwise listOfNotNull yields no
                    // actions and the banner has no button.
                    SozvNotice.Action(
                        label = NativeCallL10n.t("Call back", locale),
                        icon = R.drawable.ic_native_phone_fill,
                        onTap = it,
                    )
                },
            ),
            duration = DURATION_MS,
            singleTap = true,
        )
    }

    fun busySpec(name: String, locale: String? = null): SozvNotice.Spec {
        val who = name.trim()
        return SozvNotice.Spec(
            kind = SozvNotice.Kind.BANNER,
            title = NativeCallL10n.t("Line busy", locale),
            body = if (who.isNotEmpty()) {
                // The name is substituted after translation, so the template must keep {name}. A
                // blank name leaves the body empty.
                NativeCallL10n.t("{name} is on another call", locale).replace("{name}", who)
            } else {
                ""
            },
            icon = R.drawable.ic_native_phone_fill,
            tone = SozvNotice.Tone.CALL_WARN,
            duration = DURATION_MS,
            singleTap = true,
        )
    }

    fun declinedSpec(name: String, locale: String? = null): SozvNotice.Spec =
        SozvNotice.Spec(
            kind = SozvNotice.Kind.BANNER,
            title = NativeCallL10n.t("Call declined", locale),
            body = name.trim(),
            icon = R.drawable.ic_native_phone_fill,
            tone = SozvNotice.Tone.CALL_WARN,
            duration = DURATION_MS,
            singleTap = true,
        )

    /**
     * The message is shown untranslated under a translated title.
     */
    fun failedSpec(message: String?, locale: String? = null): SozvNotice.Spec =
        SozvNotice.Spec(
            kind = SozvNotice.Kind.BANNER,
            title = NativeCallL10n.t(FAILED_TITLE, locale),
            body = message?.trim().orEmpty(),
            icon = R.drawable.ic_native_phone_fill,
            tone = SozvNotice.Tone.CALL_WARN,
            duration = DURATION_MS,
            singleTap = true,
        )

    /** mm:ss, or h:mm:ss once the call passes an hour: 03:42, 1:07:05. */
    fun formatDuration(totalSec: Long): String {
        // Negative input is clamped, so -5 formats as "00:00".
        val s = totalSec.coerceAtLeast(0)
        // For 3725 s: h = 1, m = 125 / 60 = 2, sec = 5, giving "1:02:05".
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        return if (h > 0) {
            // Locale.US keeps ASCII digits whatever the device locale is.
            String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
        } else {
            String.format(Locale.US, "%02d:%02d", m, sec)
        }
    }
}
