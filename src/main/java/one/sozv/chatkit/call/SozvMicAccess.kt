/*
 * Tracks and requests the RECORD_AUDIO permission and turns it into the strings reported to the
 * call runtime. request asks for a locked keyguard to be dismissed first on API 26+, then
 * showSystemRequest records the ask and its start time. onRequestResult must be given the
 * activity's permission result; it uses that time to tell a denial with no dialog from a user
 * denial, stores the blocked flag and notifies SozvCallRuntime. The asked and blocked flags live
 * in private shared preferences, while the request time and byUser are fields shared between a
 * request and its result.
 */
package one.sozv.chatkit.call

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object SozvMicAccess {
    const val REQUEST_CODE = 0x100C

    private const val PREFS = "one.sozv.chatkit.mic"
    private const val KEY_ASKED = "askedRecordAudio"
    private const val KEY_BLOCKED = "blockedRecordAudio"

    // A denial that arrives faster than this without a rationale means no dialog was shown.
    private const val AUTO_DENY_MS = 450L

    /**
     * Set by showSystemRequest and read by onRequestResult to time the answer; a newer request
     * overwrites it.
     */
    @Volatile
    private var requestedAtMs: Long = 0L

    /**
     * Only when the pending request came from a user action does a silent denial open app
     * settings.
     */
    @Volatile
    private var requestByUser: Boolean = false

    fun hasPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun wasAsked(context: Context): Boolean = prefs(context).getBoolean(KEY_ASKED, false)

    /**
     * A stored blocked flag is ignored once the permission is granted, so a grant made in settings
     * shows even before the flag is cleared.
     */
    fun isBlocked(context: Context): Boolean =
        !hasPermission(context) && prefs(context).getBoolean(KEY_BLOCKED, false)

    internal fun noteGranted(context: Context) {
        val store = prefs(context)
        if (store.getBoolean(KEY_BLOCKED, false)) {
            store.edit().putBoolean(KEY_BLOCKED, false).apply()
        }
    }

    /**
     * Granted wins over blocked, and anything neither granted nor blocked reports denied.
     */
    fun permissionWire(context: Context): String = when {
        hasPermission(context) -> "granted"
        isBlocked(context) -> "blocked"
        else -> "denied"
    }

    fun request(activity: Activity, reason: String, byUser: Boolean) {
        if (hasPermission(activity)) {
            SozvCallRuntime.onMicPermissionChanged(activity, "already-granted-$reason")
            return
        }
        val keyguard = activity.getSystemService(Activity.KEYGUARD_SERVICE) as? KeyguardManager
        // requestDismissKeyguard needs API 26, so older devices go straight to the system request
        // even when locked.
        if (keyguard != null && keyguard.isKeyguardLocked && Build.VERSION.SDK_INT >= 26) {
            Log.i("SozvMicAccess", "request reason=$reason: keyguard locked, asking to unlock first")
            keyguard.requestDismissKeyguard(activity, object : KeyguardManager.KeyguardDismissCallback() {
                override fun onDismissSucceeded() {
                    // The activity may finish while the unlock is pending, and a finishing or
                    // destroyed activity gets no request.
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        showSystemRequest(activity, "$reason-after-unlock", byUser)
                    }
                }

                override fun onDismissCancelled() {
                    Log.i("SozvMicAccess", "unlock cancelled reason=$reason: mic request postponed")
                }

                override fun onDismissError() {
                    Log.w("SozvMicAccess", "unlock error reason=$reason: requesting over keyguard")
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        showSystemRequest(activity, "$reason-unlock-error", byUser)
                    }
                }
            })
            return
        }
        showSystemRequest(activity, reason, byUser)
    }

    private fun showSystemRequest(activity: Activity, reason: String, byUser: Boolean) {
        Log.i("SozvMicAccess", "system RECORD_AUDIO request reason=$reason byUser=$byUser")
        // Marked before the dialog appears, so wasAsked is true even if no result ever arrives.
        prefs(activity).edit().putBoolean(KEY_ASKED, true).apply()
        requestedAtMs = SystemClock.elapsedRealtime()
        requestByUser = byUser
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_CODE)
    }

    fun onRequestResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ): Boolean {
        if (requestCode != REQUEST_CODE) return false
        val index = permissions.indexOf(Manifest.permission.RECORD_AUDIO)
        // A result that lacks RECORD_AUDIO, or whose grantResults is too short, counts as not
        // granted.
        val granted = index >= 0 && grantResults.getOrNull(index) == PackageManager.PERMISSION_GRANTED
        val elapsed = SystemClock.elapsedRealtime() - requestedAtMs
        // Example: a denial 120 ms after the request with no rationale is blocked; the same denial
        // after 2 s, or with a rationale shown, is plain denied.
        val silentDenial = !granted && index >= 0 &&
            elapsed < AUTO_DENY_MS &&
            !ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                Manifest.permission.RECORD_AUDIO,
            )
        // Written on every result, so a later grant or real denial clears an earlier blocked flag.
        prefs(activity).edit().putBoolean(KEY_BLOCKED, silentDenial).apply()
        Log.i("SozvMicAccess", "RECORD_AUDIO result granted=$granted noDialog=$silentDenial elapsedMs=$elapsed byUser=$requestByUser")
        SozvCallRuntime.onMicPermissionChanged(
            activity,
            if (granted) "granted" else if (silentDenial) "blocked" else "denied",
        )
        // The system shows no dialog here, so only a request started by the user sends them to app
        // settings.
        if (silentDenial && requestByUser) openAppSettings(activity)
        return true
    }

    fun openAppSettings(context: Context) {
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${context.packageName}"),
        )
        // Starting an activity from a non-activity context requires a new task.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { context.startActivity(intent) }.onFailure { error ->
            Log.w("SozvMicAccess", "app settings unavailable", error)
        }
    }

    /**
     * An issue always wins, making audio unavailable with the issue's wire as reason; otherwise
     * recording gives ok and anything else starting.
     */
    internal fun localState(context: Context, issue: SozvMicIssue?, recording: Boolean): SozvLocalMediaState {
        val permission = permissionWire(context)
        return when {
            issue != null ->
                SozvLocalMediaState(permission, "unavailable", issue.wire)
            recording ->
                SozvLocalMediaState(permission, "ok")
            else ->
                SozvLocalMediaState(permission, "starting")
        }
    }
}
