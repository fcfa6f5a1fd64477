package one.sozv.rn

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import one.sozv.chatkit.SozvChatArgs
import one.sozv.chatkit.SozvChatDelegate
import one.sozv.chatkit.SozvChatKit
import one.sozv.chatkit.SozvForeground
import one.sozv.chatkit.call.NativeCallL10n
import one.sozv.chatkit.call.SozvCallContext
import one.sozv.chatkit.call.SozvIncomingCallNotification
import one.sozv.chatkit.call.SozvTenantCall
import one.sozv.chatkit.call.SozvTenantCallArgs
import org.json.JSONObject

/**
 * Host-driven incoming call handling.
 *
 * The host's push service hands data messages to [handlePush].
 *
 * Owns the receive lifecycle: ring, dedup, busy guard, ringtone and a
 * full-screen / heads-up [SozvIncomingCallNotification]; the answer POST; room
 * presentation; the decline POST; the busy/missed/failed signals.
 *
 * Branch points:
 * - Foreground = the device is unlocked and the app process is in the
 *   foreground; then the in-app ringing screen shows directly. Otherwise a
 *   full-screen notification.
 * - Decline from the notification goes through a broadcast receiver and calls
 *   the decline endpoint. Show and accept go through the trampoline activity.
 *
 * JS events: incoming_ringing, incoming_accepted, incoming_answered, call_ended,
 * call_open_chat, incoming_declined, incoming_missed, incoming_busy,
 * incoming_failed, permission_denied.
 */
internal object SozvIncomingCalls {
  private const val TAG = "SozvRnIncoming"
  private const val CHANNEL_ID = "sozv_incoming_call"
  private const val MISSED_CHANNEL_ID = "sozv_missed_call"
  /**
   * One id serves every incoming call, so only one call notification exists at a time.
   */
  private const val NOTIFICATION_ID = 20641
  private const val MISSED_NOTIFICATION_ID = 20642

  /** How long a call stays deliverable after its expiry. */
  private const val GRACE_MS = 8_000L

  const val EXTRA_DATA = "one.sozv.rn.incoming.DATA"
  const val EXTRA_CALL_ID = "one.sozv.rn.incoming.CALL_ID"
  const val EXTRA_ACTION = "one.sozv.rn.incoming.ACTION"
  const val ACTION_SHOW = "show"
  const val ACTION_ACCEPT = "accept"
  const val ACTION_DECLINE = "decline"

  @Volatile private var appContext: Context? = null
  @Volatile internal var emitter: ((String, JSONObject) -> Unit)? = null
  @Volatile internal var chatDelegate: SozvChatDelegate? = null
  internal var permissionActivity: WeakReference<Activity>? = null

  private val main = Handler(Looper.getMainLooper())
  private val io: ExecutorService = Executors.newSingleThreadExecutor()

  /**
   * At most one call is tracked. Every path that ends it goes through finish().
   */
  private var active: Active? = null

  /** callId -> finished-at, so a duplicate push or decline retry is a no-op. */
  private val finishedCallIds = LinkedHashMap<String, Long>()

  private var ringtone: MediaPlayer? = null
  private var vibrating = false

  private var lifecycleInstalled = false
  private var resumed: WeakReference<Activity>? = null

  /** Wires the application context + activity tracking. Idempotent. */
  fun install(context: Context) {
    val app = context.applicationContext
    appContext = app
    installLifecycle(app)
    (app as? Application)?.let { SozvForeground.attach(it) }
  }

  /**
   * Saves the incoming-call config, or clears it for null.
   * Returns true on a valid input / successful clear, false for a non-null object
   * that does not parse as a config.
   */
  fun configure(context: Context, json: JSONObject?): Boolean {
    install(context)
    if (json == null) {
      SozvIncomingConfig.save(context, null)
      return true
    }
    if (SozvIncomingConfig.fromJson(json) == null) return false
    SozvIncomingConfig.save(context, json)
    return true
  }

  /** Permission snapshot for the incoming-call setup. */
  fun status(context: Context): JSONObject {
    val app = context.applicationContext
    val nm = app.getSystemService(NotificationManager::class.java)

    // Before Android 13 notifications need no runtime permission, so this counts as granted.
    val notificationRuntimePermission =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED

    // A call channel switched off in system Settings drops the notification even
    // though POST_NOTIFICATIONS is granted.
    val channelBlocked =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            listOf(CHANNEL_ID, "sozv_incoming_call_dnd").any {
              nm?.getNotificationChannel(it)?.importance ==
                  NotificationManager.IMPORTANCE_NONE
            }

    val notifications =
        notificationRuntimePermission &&
            NotificationManagerCompat.from(app).areNotificationsEnabled() &&
            !channelBlocked

    val fullScreenIntent =
        if (Build.VERSION.SDK_INT >= 34) {
          // An unknown state is reported as allowed.
          nm?.canUseFullScreenIntent() ?: true
        } else true

    // Only the system permission and channel flags are reported.
    return JSONObject()
        .put("configured", SozvIncomingConfig.load(app) != null)
        .put("notifications", notifications)
        .put("fullScreenIntent", fullScreenIntent)
        .put("microphone", SozvTenantCall.hasMicrophonePermission(app))
        .put("doNotDisturbAccess", !SozvIncomingCallNotification.needsDndAccess(app))
  }

  /** Opens the system settings screen for the named permission kind. */
  fun openSettings(context: Context, kind: String?): Boolean {
    val app = context.applicationContext
    val packageUri = Uri.parse("package:${app.packageName}")
    val intent =
        when (kind) {
          "fullScreenIntent" ->
              if (Build.VERSION.SDK_INT >= 34) {
                Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, packageUri)
              } else {
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri)
              }
          "notifications" ->
              if (Build.VERSION.SDK_INT >= 26) {
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(
                    Settings.EXTRA_APP_PACKAGE,
                    app.packageName
                )
              } else {
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri)
              }
          "doNotDisturb" -> SozvIncomingCallNotification.dndAccessSettingsIntent()
          else -> Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri)
        }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    return runCatching {
          (topActivity() ?: app).startActivity(intent)
          true
        }
        .getOrElse {
          // Fall back to the application details screen.
          runCatching {
                app.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                true
              }
              .getOrDefault(false)
        }
  }

  /**
   * Host push data messages. Returns true when the push is an incoming-call
   * message.
   *
   * The work is posted to the main looper so this returns immediately.
   */
  fun handlePush(context: Context, data: Map<String, String>): Boolean {
    // A non-call message returns false and is left to the host.
    val info = SozvIncomingInfo.parse(data) ?: return false
    val app = context.applicationContext
    appContext = app
    log(
        "push action=${info.action} call=${info.callId} video=${info.video} room=${info.roomCall}"
    )
    main.post {
      runCatching {
        installLifecycle(app)
        if (info.isCancel) cancel(app, info) else ring(app, info)
      }.onFailure { Log.w(TAG, "push failed", it) }
    }
    // True only says the push was claimed; ring() may still drop it.
    return true
  }

  /**
   * Ends the currently ringing call with [callId] as failed by the host. Scoped
   * to the ringing call so a stale failure cannot end a newer call.
   */
  fun fail(callId: String): Boolean {
    val state = active?.takeIf { it.info.callId == callId && it.phase == Phase.RINGING } ?: return false
    finish(state, "host-failed")
    return true
  }

  // ---- push handling -------------------------------------------------------

  private fun ring(app: Context, info: SozvIncomingInfo) {
    pruneFinished()

    if (!info.isRingable) {
      log("ring dropped: not a room call call=${info.callId}")
      return
    }

    // Only the same id is handled here; a different id falls through to the busy check below.
    when (val state = active) {
      null -> Unit
      else -> {
        if (state.info.callId == info.callId) {
          // Duplicate push for the same call: re-show the ringing screen while
          // the app is in the foreground.
          if (state.phase == Phase.RINGING && isForeground(app)) {
            // A duplicate in the background does nothing, because the notification is already
            // posted.
            showIncoming(hostContext(app), state)
          }
          return
        }
      }
    }

    // An unconfigured app never rings, even for a valid push.
    if (SozvIncomingConfig.load(app) == null) {
      log("ring dropped: incoming calls not configured call=${info.callId}")
      return
    }

    val expiresAtMs = info.expiresAtMs
    // Less than one second left counts as expired. An expiry of now+900 ms is dropped, and so is
    // any expiry in the past.
    val expiredOrSoon = expiresAtMs != null && expiresAtMs - System.currentTimeMillis() < 1_000L
    // A tenant call already running outside this object also makes the device busy.
    val busy = active != null || SozvTenantCall.isActive
    if (expiredOrSoon || info.callId in finishedCallIds || busy) {
      log("ring dropped call=${info.callId} expired=$expiredOrSoon busy=$busy")
      // Only a busy drop is reported to JS; expired or duplicate pushes stay
      // silent.
      if (busy && !expiredOrSoon) emit("incoming_busy", info.toJson())
      return
    }

    val state = Active(info)
    // active is set before the timeout and before the screen is shown. The showIncoming callbacks
    // only act while active is this state.
    active = state
    armTimeout(app, state)
    emit("incoming_ringing", info.toJson())

    if (isForeground(app)) {
      // Ring audibly only here; the background path relies on the notification
      // channel's sound.
      log("ring foreground call=${info.callId}")
      startRinging(app)
      // A failed show finishes the call, which also stops the ringtone started above.
      if (!showIncoming(hostContext(app), state)) {
        finish(state, "show-failed")
        return
      }
    } else {
      log("ring background call=${info.callId}")
      if (!postNotification(app, info)) {
        // Without a posted notification the call cannot ring: report it and end
        // the call.
        emit("permission_denied", info.toJson().put("kind", "notifications").put("context", "incoming"))
        finish(state, "no-notification")
        return
      }
    }
  }

  private fun cancel(app: Context, info: SozvIncomingInfo) {
    val callId = info.callId
    val state = active

    // An empty callId cancels whichever call is active.
    if (state != null && (callId.isEmpty() || state.info.callId == callId)) {
      when (state.phase) {
        Phase.LIVE -> {
          // An answered call is left alone.
        }
        Phase.ANSWERING -> {
          log("cancel while answering call=$callId reason=${info.reason} answerInFlight=${state.answerInFlight}")
          // End the call locally and report it as over.
          if (!state.answerInFlight) {
            // Without an answer POST running, nothing else would settle the call.
            overWhileAnswering(app, state, info.reason ?: "cancel")
          }
          // else: the answer POST is in flight; its result settles the call.
        }
        Phase.RINGING -> {
          log("cancel call=${callId} reason=${info.reason}")
          finish(state, "cancel")
          // Only a plain cancel or no_answer posts a missed-call notification.
          if (info.reason == null || info.reason == "no_answer") {
            postMissed(app, state.info)
          }
          emit("incoming_missed", state.info.toJson().put("reason", info.reason ?: "cancel"))
        }
      }
      return
    }

    // A cancel for a call not yet ringing is recorded, so a push that arrives after its own cancel
    // is dropped by ring(). An empty id cannot be recorded.
    if (callId.isNotEmpty()) finishedCallIds[callId] = System.currentTimeMillis()
    // All incoming calls share NOTIFICATION_ID. When another call is active, its notification must
    // stay, so the notification is cleared only when nothing is ringing.
    if (state == null) NotificationManagerCompat.from(app).cancel(NOTIFICATION_ID)
  }

  // ---- notification trampoline --------------------------------------------

  /**
   * Entry from [SozvIncomingCallActivity] for the notification's show, accept
   * and decline intents.
   */
  internal fun onTrampoline(activity: Activity, intent: Intent?) {
    val app = activity.applicationContext
    install(app)

    val callId = intent?.getStringExtra(EXTRA_CALL_ID)
    val action = intent?.getStringExtra(EXTRA_ACTION) ?: ACTION_SHOW

    if (action == ACTION_DECLINE) {
      declineFromNotification(activity, intent, callId)
      return
    }

    // After a process restart the in-memory ringing state is gone. Restore it
    // from the payload the trampoline carries while the call is still within
    // its grace window.
    var state = active
    if (state == null && callId != null && callId !in finishedCallIds) {
      val data = SozvIncomingInfo.fromBundle(intent?.getBundleExtra(EXTRA_DATA))
      val expiry = data?.expiresAtMs
      // A payload without an expiry is never restored. A call ringing within the last 8 s past its
      // expiry still is.
      if (data != null && expiry != null &&
          expiry + GRACE_MS > System.currentTimeMillis() &&
          data.isRingable && data.callId == callId &&
          !SozvTenantCall.isActive &&
          SozvIncomingConfig.load(app) != null
      ) {
        state = Active(data)
        active = state
        armTimeout(app, state)
      }
    }

    val current = state
    // Covers a null callId, and an intent for a call other than the active one.
    if (current == null || current.info.callId != callId) {
      // No matching call: just clear the notification.
      NotificationManagerCompat.from(app).cancel(NOTIFICATION_ID)
      return
    }

    when (current.phase) {
      Phase.RINGING -> {
        // The ringing screen is shown first, even for accept, so answerIncoming has a ringing call
        // to act on.
        if (!showIncoming(activity, current)) {
          finish(current, "show-failed")
          return
        }
        if (action == ACTION_ACCEPT) {
          log("accept from notification call=${callId}")
          NotificationManagerCompat.from(app).cancel(NOTIFICATION_ID)
          if (!SozvTenantCall.answerIncoming(activity)) {
            // The result is only logged; the call stays in whatever phase it has.
            log("accept from notification: not ringing")
          }
        }
      }
      // A call past ringing: bring its screen to the front.
      Phase.LIVE,
      Phase.ANSWERING ->
          SozvTenantCall.expand(activity)
    }
  }

  internal fun declineFromNotification(
      context: Context,
      intent: Intent?,
      callId: String?,
      /**
       * Called once the decline outcome is settled - the decline POST has
       * completed, or no POST is made.
       */
      done: (() -> Unit)? = null
  ) {
    val app = context.applicationContext
    install(app)
    // Cleared first, so the notification goes away whatever the outcome below.
    NotificationManagerCompat.from(app).cancel(NOTIFICATION_ID)

    when (val state = active) {
      null -> {
        // After a restart the ring state is gone; restore it from the payload so
        // the decline still reaches the backend.
        if (callId == null || callId in finishedCallIds) {
          done?.invoke()
          return
        }
        val data = SozvIncomingInfo.fromBundle(intent?.getBundleExtra(EXTRA_DATA))
        if (data == null || data.callId != callId) {
          done?.invoke()
          return
        }
        log("decline from notification (restored) call=${callId}")
        // Recorded before the POST, so a repeated tap during the POST is ignored.
        finishedCallIds[callId] = System.currentTimeMillis()
        postDecline(app, data, done)
        emit("incoming_declined", data.toJson())
      }
      else -> {
        if (state.info.callId != callId || state.phase != Phase.RINGING) {
          // Another call, or this call is past ringing: settle without acting.
          done?.invoke()
          return
        }
          log("decline from notification call=${callId}")
          // End only the ringing screen this call showed; another call's screen
          // has a different id.
          if (state.shown && SozvTenantCall.currentCallId == placeholderId(state.info)) {
            runCatching { SozvTenantCall.end() }
          }
          // Ending the screen may already have finished this call; decline here
          // only if it did not.
          if (active === state) {
            declined(state, done)
          } else {
            done?.invoke()
          }
      }
    }
  }

  // ---- ringing screen ------------------------------------------------------

  private fun placeholderId(info: SozvIncomingInfo): String =
      SozvTenantCall.callIdFor("pending-${info.callId}")

  private fun showIncoming(context: Context, state: Active): Boolean {
    val info = state.info
    val config = SozvIncomingConfig.load(context)
    val locale = localeOf(config)

    // A placeholder call until the answer returns the real room.
    val args =
        SozvTenantCallArgs(
            apiBaseUrl = "https://pending.invalid",
            roomToken = "pending-${info.callId}",
            participantToken = "pending",
            role = "callee",
            contactName = info.name ?: NativeCallL10n.t("Incoming call", locale),
            isVideo = info.video,
            isDarkTheme = config?.isDarkTheme ?: false,
            locale = locale,
            accentColor = config?.accentColor ?: 0xFF5A82EA.toInt(),
            subtitle = info.subtitle,
            callContext = info.callContext,
        )

    try {
      SozvTenantCall.showIncoming(
          context = context,
          args = args,
          // The ringing screen offers no chat.
          onOpenChat = null,
          onEnded = { placeholderEnded(state) },
          onDeclined = { declined(state) },
          onAccepted = { accepted(context.applicationContext, state) },
      )
      // Set only after a successful show. finish() and the notification decline rely on it to
      // decide whether there is a screen to end.
      state.shown = true
      return true
    } catch (e: Throwable) {
      Log.w(TAG, "showIncoming failed", e)
      return false
    }
  }

  // ---- accept / answer -----------------------------------------------------

  private fun accepted(app: Context, state: Active) {
    // Guards against a second accept, for example from the notification action and the in-app
    // button. Only the first moves RINGING to ANSWERING.
    if (active != state || state.phase != Phase.RINGING) return
    state.phase = Phase.ANSWERING
    // Removes the ring timeout, so ANSWERING is bounded only by the mic deadline or the answer
    // result.
    stopRinging(app, state)
    log("answer call=${state.info.callId} video=${state.info.video}")
    emit("incoming_accepted", state.info.toJson())

    // Without the microphone permission, ask for it before answering.
    if (!SozvTenantCall.hasMicrophonePermission(app)) {
      val hostActivity = topActivity()
      val onHost = hostActivity != null
      val launcher = hostActivity ?: app
      state.awaitingMic = true
      // Bounded wait: an ignored permission dialog must not leave the answering
      // screen up forever.
      val waitMs = (state.info.expiresAtMs ?: (System.currentTimeMillis() + 20_000L)) + GRACE_MS -
          System.currentTimeMillis()
      val micDeadline =
          Runnable {
            if (active === state && state.awaitingMic) {
              log("microphone wait timed out call=${state.info.callId}")
              overWhileAnswering(app, state, "timeout")
            }
          }
      state.micDeadline = micDeadline
      main.postDelayed(micDeadline, waitMs.coerceAtLeast(5_000L))
      val launched = runCatching {
        launcher.startActivity(
            Intent(launcher, SozvPermissionActivity::class.java)
                .putExtra(EXTRA_CALL_ID, state.info.callId)
                .putExtra("one.sozv.rn.incoming.VIDEO", state.info.video)
                .apply { if (!onHost) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        )
        true
      }.onFailure { Log.w(TAG, "permission activity failed", it) }.getOrDefault(false)

      // A failed launch declines the call at once.
      if (!launched) {
        state.awaitingMic = false
        main.removeCallbacks(micDeadline)
        microphoneDenied(app, state, blocked = false)
      }
      return
    }

    postAnswer(app, state)
  }

  internal fun onMicrophoneResult(
      context: Context,
      callId: String?,
      granted: Boolean,
      blocked: Boolean,
      unlocked: Boolean
  ) {
    val state = active ?: return
    if (state.info.callId != callId || !state.awaitingMic) return
    // The deadline is removed so it cannot end a call the result has just settled.
    state.awaitingMic = false; state.micDeadline?.let(main::removeCallbacks); state.micDeadline = null
    val app = context.applicationContext
    if (granted) {
      log("microphone granted call=${callId}")
      postAnswer(app, state)
    } else {
      microphoneDenied(app, state, blocked, unlocked)
    }
  }

  private fun microphoneDenied(app: Context, state: Active, blocked: Boolean, unlocked: Boolean = true) {
    if (active !== state) return
    log((if (unlocked) "microphone denied" else "keyguard not dismissed") + " call=${state.info.callId} blocked=$blocked")
    // While presenting is true, the end callback fired by SozvTenantCall.end() is ignored by
    // placeholderEnded, so this path alone decides the outcome.
    state.presenting = true
    runCatching { SozvTenantCall.end() }
    state.presenting = false
    // The call is finished before the decline is posted; postDecline reads only the info.
    finish(state, if (unlocked) "no-microphone" else "locked")
    postDecline(app, state.info)
    val locale = localeOf(SozvIncomingConfig.load(app))
    if (unlocked) {
      emit("permission_denied", state.info.toJson().put("kind", "microphone").put("context", "incoming").put("blocked", blocked))
      toast(app, SozvRnStrings.t("mic_denied_incoming", locale))
    } else toast(app, SozvRnStrings.t("call_declined", locale))
    emit("incoming_declined", state.info.toJson().put("reason", if (unlocked) "no_microphone" else "locked"))
  }

  private fun postAnswer(app: Context, state: Active) {
    if (active != state || state.phase != Phase.ANSWERING) return
    val config = SozvIncomingConfig.load(app)
    val path = state.info.answerPath
    if (config == null || path == null) {
      failAnswer(app, state, "not_configured")
      return
    }
    // While this is true, a cancel push leaves the call to the answer result.
    state.answerInFlight = true

    val body = JSONObject().put("pickup_token", state.info.pickupToken)
    io.execute {
      // The POST runs on the io thread. Its result is handled back on the main looper, where the
      // call state is changed.
      val result = runCatching { config.post(path, body) }
      main.post {
        // Cleared before any early return, so a later cancel is handled directly.
        state.answerInFlight = false

        // The callee hung up while the answer was in flight: decline the
        // answered call backend-side.
        if (state.declineAfterAnswer) {
          log("answer finished after hang-up — decline call=${state.info.callId}")
          postDecline(app, state.info)
          return@post
        }

        // The call may have been finished while the POST was running; a stale result is then
        // dropped.
        if (active != state || state.phase != Phase.ANSWERING) return@post

        result.onSuccess { json -> presentAnswered(app, state, json, config) }
        // Reached only on failure; a success has already been presented.
        val error = result.exceptionOrNull() ?: return@post
        val code = (error as? SozvIncomingConfig.HttpError)?.status
        // A reason looks like "http_500", or the exception class name such as
        // "SocketTimeoutException".
        val reason = code?.let { "http_$it" } ?: error.javaClass.simpleName
        log("answer failed call=${state.info.callId}: $reason")
        // A 409 is treated as a call that is already over: report it missed, not
        // failed.
        if (code == 409) {
          overWhileAnswering(app, state, "over")
        } else {
          failAnswer(app, state, reason)
        }
      }
    }
  }

  private fun presentAnswered(
      app: Context,
      state: Active,
      json: JSONObject,
      config: SozvIncomingConfig
  ) {
    val info = state.info
    // Any value other than caller or callee is treated as absent.
    val side = json.str("participant_side")?.takeIf { it == "caller" || it == "callee" }
    // url_caller applies only to the caller side; everyone else uses room_url.
    val roomUrl = (if (side == "caller") json.str("url_caller") else null)
        ?: json.str("room_url")
    val credentials = SozvRoomCredentials.parse(roomUrl, json.str("room_token"))
    if (credentials == null) {
      // No usable room in the answer: fail the call.
      log("answer without room call=${info.callId}")
      failAnswer(app, state, "no_room")
      return
    }

    val args =
        SozvTenantCallArgs(
            apiBaseUrl = credentials.apiBaseUrl,
            roomToken = credentials.roomToken,
            participantToken = credentials.participantToken,
            // Prefer the answer's side, then the room link's role.
            role = side ?: credentials.role ?: "callee",
            contactName = json.str("contact_name") ?: (info.name ?: ""),
            // trust the answered response, fall back to the push
            isVideo = if (json.has("is_video") && !json.isNull("is_video")) json.optBoolean("is_video") else info.video,
            isDarkTheme = config.isDarkTheme,
            locale = localeOf(config),
            accentColor = config.accentColor ?: 0xFF5A82EA.toInt(),
            subtitle = json.str("subtitle") ?: info.subtitle,
            photoUrl = json.str("contact_avatar"),
            callContext = SozvCallContext.fromJson(json.opt("call_context")) ?: info.callContext,
        )

    // Both flags are set before present(). Any end callback fired while the placeholder shell is
    // replaced is then ignored: liveEnded checks presenting, and placeholderEnded also rejects the
    // LIVE phase.
    state.presenting = true
    state.phase = Phase.LIVE
    val presented =
        runCatching {
              SozvTenantCall.present(
                  context = hostContext(app),
                  args = args,
                  onOpenChat = chatOpener(json.optJSONObject("chat"), config, args),
                  // Only the CURRENT call's end tears LIVE state down.
                  onEnded = { liveEnded(state) },
              )
            }
            .onFailure { Log.w(TAG, "present failed", it) }
            .isSuccess
    state.presenting = false
    if (!presented) {
      // A failed present may leave a shell up, so it is ended before the call is finished.
      runCatching { SozvTenantCall.end() }
      finish(state, "present-failed")
      emit("incoming_failed", info.toJson().put("reason", "present_failed"))
      return
    }

    log("answered call=${info.callId} room=${json.opt("room_id")}")
    emit(
        "incoming_answered",
        info.toJson()
            .put("roomId", json.opt("room_id") ?: JSONObject.NULL)
            .put("orderId", json.opt("order_id") ?: JSONObject.NULL)
            .put("roomToken", credentials.roomToken)
            .put("isVideo", args.isVideo),
    )
  }

  private fun failAnswer(app: Context, state: Active, reason: String) {
    if (active != state) return
    state.presenting = true
    runCatching { SozvTenantCall.end() }
    state.presenting = false
    finish(state, "answer-failed")
    toast(app, SozvRnStrings.t("answer_failed", localeOf(SozvIncomingConfig.load(app))))
    emit("incoming_failed", state.info.toJson().put("reason", reason))
  }

  /**
   * The call is over while it was being answered. End the answer flow locally
   * and report the call as missed.
   */
  private fun overWhileAnswering(app: Context, state: Active, reason: String) {
    if (active != state) return
    log("call over while answering call=${state.info.callId} reason=$reason")
    state.presenting = true
    runCatching { SozvTenantCall.end() }
    state.presenting = false
    finish(state, "over-$reason")
    postMissed(app, state.info)
    toast(app, SozvRnStrings.t("call_already_ended", localeOf(SozvIncomingConfig.load(app))))
    emit("incoming_missed", state.info.toJson().put("reason", reason))
  }

  // ---- decline / end -------------------------------------------------------

  private fun declined(state: Active, done: (() -> Unit)? = null) {
    val app = appContext
    // Without an application context nothing is posted, but done still runs so the caller is never
    // left waiting.
    if (active != state || state.phase != Phase.RINGING || app == null) {
      done?.invoke()
      return
    }
    log("decline call=${state.info.callId}")
    finish(state, "declined")
    postDecline(app, state.info, done)
    emit("incoming_declined", state.info.toJson())
  }

  private fun postDecline(
      app: Context,
      info: SozvIncomingInfo,
      done: (() -> Unit)? = null
  ) {
    val path = info.declinePath
    val config = SozvIncomingConfig.load(app)
    if (path == null || config == null) {
      // Nothing to post; settle at once.
      done?.invoke()
      return
    }

    val body = JSONObject().put("pickup_token", info.pickupToken)
    // done runs on the io thread, not the main looper, and it runs whether the POST succeeded or
    // failed.
    io.execute {
      runCatching { config.post(path, body) }
          .onFailure { log("decline failed call=${info.callId}: ${it.javaClass.simpleName}") }
      // The decline is settled.
      done?.invoke()
    }
  }

  /** The ringing shell was ended before any room existed. */
  private fun placeholderEnded(state: Active) {
    // Ignores the end that this object triggers itself, and an end for a call that is no longer
    // current.
    if (state.presenting || active != state) return
    if (state.phase != Phase.RINGING && state.phase != Phase.ANSWERING) return

    val answering = state.phase == Phase.ANSWERING
    // The phase is captured above because the hang-up report depends on it. Finishing first clears
    // active, so this call cannot be declined a second time.
    finish(state, "ended-before-room")

    val app = appContext ?: return
    if (answering) {
      // A hang-up while answering is a decline. If the answer POST is still in
      // flight, decline once it returns; otherwise decline now.
      if (state.answerInFlight) {
        // postAnswer's completion reads this flag and posts the decline once the answer returns.
        // That keeps the decline from reaching the backend before the answer does.
        state.declineAfterAnswer = true
      } else {
        postDecline(app, state.info)
      }
      emit("incoming_declined", state.info.toJson().put("reason", "hang_up"))
      return
    }

    // A ring that ends before answering is not reported as a decline.
  }

  private fun liveEnded(state: Active) {
    // A rejected present or a replaced shell must not tear the CURRENT call's
    // state down.
    if (active != state || state.presenting) return
    finish(state, "ended")
    emit("call_ended", state.info.toJson())
  }

  /** Builds the action that opens the chat described by the answer's chat descriptor. */
  private fun chatOpener(
      chat: JSONObject?,
      config: SozvIncomingConfig,
      call: SozvTenantCallArgs,
  ): Runnable? {
    // No chat descriptor, or unusable credentials below, means the call screen offers no chat.
    chat ?: return null
    // Resolved up front so a malformed payload yields no chat action. The room
    // token serves as the chat id.
    val side = chat.str("participant_side")
    val credentials =
      SozvRoomCredentials.parse(chat.str("room_url"), chat.str("room_token")) ?: return null
    val calleeSide = (side ?: credentials.role) == "callee"
    val args =
      SozvChatArgs.builder(
          chatId = credentials.roomToken,
          chatApiBaseUrl = credentials.apiBaseUrl,
          mediaApiBaseUrl = credentials.apiBaseUrl,
        )
        .room(
          roomToken = credentials.roomToken,
          participantToken = credentials.participantToken,
          calleeSide = calleeSide,
        )
        .contactName(chat.str("counterparty_name") ?: call.contactName)
        .contextLabel(call.subtitle)
        .chatKind("direct")
        .locale(localeOf(config))
        .isDarkTheme(config.isDarkTheme)
        // This chat cannot start calls.
        .callsEnabled(false)
        .reactionsEnabled(false)
        .pinsEnabled(false)
        .secureTasksEnabled(false)
        .messageActionsEnabled(false)
        .build()
    return Runnable {
      chatDelegate?.let { SozvChatKit.delegate = it }
      // With no activity or context, nothing opens and no event is sent.
      SozvChatKit.present(topActivity() ?: appContext ?: return@Runnable, args)
      // Tell JS the chat was opened.
      emit("call_open_chat", JSONObject().put("chatId", credentials.roomToken))
    }
  }

  // ---- timeout / state -----------------------------------------------------

  private fun armTimeout(app: Context, state: Active) {
    // With no expiry in the push, the deadline is now + 30 s + 8 s = 38 s. A deadline already past
    // still fires after the 1 s minimum below.
    val deadline = (state.info.expiresAtMs ?: (System.currentTimeMillis() + 30_000)) + GRACE_MS
    val timeout =
        Runnable {
          if (active != state || state.phase != Phase.RINGING) return@Runnable
          log("ring timeout call=${state.info.callId}")
          finish(state, "timeout")
          postMissed(app, state.info)
          emit("incoming_missed", state.info.toJson().put("reason", "timeout"))
        }
    state.timeout = timeout
    main.postDelayed(timeout, (deadline - System.currentTimeMillis()).coerceAtLeast(1_000))
  }

  private fun finish(state: Active, reason: String) {
    // Identity check makes finish idempotent; a second call for the same state does nothing.
    if (active !== state) return
    log("finish call=${state.info.callId} reason=$reason phase=${state.phase}")
    // Cleared before anything below runs, so callbacks fired by SozvTenantCall.end() see active
    // !== state and return instead of finishing or declining a second time.
    active = null

    // Remembered so a duplicate push or a late decline for this id is ignored.
    finishedCallIds[state.info.callId] = System.currentTimeMillis()

    state.timeout?.let(main::removeCallbacks)
    state.timeout = null
    // A call finishing while we still wait for the microphone must not leave
    // the permission screen on top of the host app.
    state.micDeadline?.let { main.removeCallbacks(it) }; state.micDeadline = null
    // Read before it is reset below; the permission screen is dismissed only while it is actually
    // waiting.
    if (state.awaitingMic) {
      (permissionActivity?.get() as? SozvPermissionActivity)?.dismiss()
      permissionActivity = null
    }
    state.awaitingMic = false
    stopRingtone()

    appContext?.let { NotificationManagerCompat.from(it).cancel(NOTIFICATION_ID) }

    // If the ringing UI is still showing, tear it down so the overlay never
    // outlives a dead call.
    if (state.phase == Phase.RINGING && state.shown) {
      runCatching { SozvTenantCall.end() }
    }
  }

  private fun stopRinging(app: Context, state: Active) {
    // Leaves active and the screen in place; only the ring timeout, sound and notification go.
    state.timeout?.let(main::removeCallbacks)
    state.timeout = null
    stopRingtone()
    NotificationManagerCompat.from(app).cancel(NOTIFICATION_ID)
  }

  /** Forgets finished calls after 10 minutes. */
  private fun pruneFinished() {
    val cutoff = System.currentTimeMillis() - 600_000
    // Runs only from ring(), so entries stay until the next push. Ten minutes is 600,000 ms.
    finishedCallIds.entries.removeAll { it.value < cutoff }
  }

  // ---- notification + audio ------------------------------------------------

  private fun ensureChannel(app: Context, locale: String, channelName: String?): String =
      SozvIncomingCallNotification.ensureCallChannel(
          context = app,
          channelId = CHANNEL_ID,
          name = channelName ?: SozvRnStrings.t("channel_calls", locale),
          configure = { channel ->
            channel.enableVibration(true)
            channel.vibrationPattern = longArrayOf(0, 800, 600, 800, 600)
            channel.setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
          },
      )

  /** A PendingIntent routed through the trampoline Activity. */
  private fun trampoline(
      app: Context,
      info: SozvIncomingInfo,
      action: String,
      salt: Int
  ): PendingIntent {
    val intent =
        Intent(app, SozvIncomingCallActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION)
            .putExtra(EXTRA_CALL_ID, info.callId)
            .putExtra(EXTRA_ACTION, action)
            .putExtra(EXTRA_DATA, info.toBundle())
    return PendingIntent.getActivity(
        app,
        info.callId.hashCode() xor salt,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
  }

  private fun postNotification(app: Context, info: SozvIncomingInfo): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
    ) {
      log("notification not postable: POST_NOTIFICATIONS denied")
      return false
    }
    if (!NotificationManagerCompat.from(app).areNotificationsEnabled()) {
      log("notification not postable: notifications disabled")
      return false
    }

    val config = SozvIncomingConfig.load(app)
    val locale = localeOf(config)
    val channelId = ensureChannel(app, locale, config?.channelName)

    // A channel switched to IMPORTANCE_NONE in system settings silently swallows
    // the ring.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val nm = app.getSystemService(NotificationManager::class.java)
      val importance = nm?.getNotificationChannel(channelId)?.importance
      if (importance == NotificationManager.IMPORTANCE_NONE) {
        log("notification not postable: channel $channelId disabled")
        return false
      }
    }
    // Logged for diagnosis only; the notification is posted either way.
    if (Build.VERSION.SDK_INT >= 34) {
      val nm = app.getSystemService(NotificationManager::class.java)
      log("canUseFullScreenIntent=${nm?.canUseFullScreenIntent()}")
    }

    val show = trampoline(app, info, ACTION_SHOW, salt = 0)
    val accept = trampoline(app, info, ACTION_ACCEPT, salt = 0xACC1)
    // Decline goes to a broadcast receiver, so it opens no activity.
    val decline =
        PendingIntent.getBroadcast(
            app,
            info.callId.hashCode() xor 0xDEC1,
            Intent(app, SozvIncomingActionReceiver::class.java)
                .setAction(SozvIncomingActionReceiver.ACTION)
                .putExtra(EXTRA_CALL_ID, info.callId)
                .putExtra(EXTRA_ACTION, ACTION_DECLINE)
                .putExtra(EXTRA_DATA, info.toBundle()),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    val notification =
        SozvIncomingCallNotification.build(
            app,
            channelId,
            SozvIncomingCallNotification.Spec(
                contactName = info.name ?: NativeCallL10n.t("Incoming call", locale),
                subtitle = info.subtitle,
                isVideo = info.video,
                locale = locale,
                smallIcon = smallIcon(app, config),
                accentColor = config?.accentColor,
                contentIntent = show,
                fullScreenIntent = show,
                acceptIntent = accept,
                declineIntent = decline,
                timeoutMs = info.expiresAtMs?.plus(GRACE_MS)?.minus(System.currentTimeMillis()),
            ),
        )

    // Cancel the oldest regular notifications before posting so the call
    // notification has room.
    makeRoomForCall(app)
    return runCatching {
          NotificationManagerCompat.from(app).notify(NOTIFICATION_ID, notification)
          true
        }
        .onFailure { Log.w(TAG, "notify failed", it) }
        .getOrDefault(false)
  }

  private fun postMissed(app: Context, info: SozvIncomingInfo) {
    runCatching {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
          ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) !=
              PackageManager.PERMISSION_GRANTED
      ) {
        return
      }

      val config = SozvIncomingConfig.load(app)
      val locale = localeOf(config)

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val nm = app.getSystemService(NotificationManager::class.java)
        if (nm?.getNotificationChannel(MISSED_CHANNEL_ID) == null) {
          nm?.createNotificationChannel(
              NotificationChannel(
                  MISSED_CHANNEL_ID,
                  SozvRnStrings.t("channel_missed", locale),
                  NotificationManager.IMPORTANCE_DEFAULT,
              )
          )
        }
      }

      val intent =
          app.packageManager.getLaunchIntentForPackage(app.packageName)?.addFlags(
              Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
          )
              ?: return
      val pi =
          PendingIntent.getActivity(
              app,
              info.callId.hashCode() xor 0x0315,
              intent,
              PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
          )

      val notification =
          SozvIncomingCallNotification.buildMissed(
              app,
              MISSED_CHANNEL_ID,
              SozvIncomingCallNotification.MissedSpec(
                  info.name ?: "",
                  SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date()),
                  locale,
                  smallIcon(app, config),
                  pi,
                  null,
                  config?.accentColor,
              ),
          )
      // A fixed id means each missed call replaces the previous missed-call notification.
      NotificationManagerCompat.from(app).notify(MISSED_NOTIFICATION_ID, notification)
    }.onFailure { Log.w(TAG, "missed notification failed", it) }
  }

  private fun smallIcon(app: Context, config: SozvIncomingConfig?): Int {
    // getIdentifier returns 0 when absent, so drawable is tried before mipmap, then the fallbacks
    // below.
    config?.notificationIcon?.let { icon ->
      for (type in listOf("drawable", "mipmap")) {
        val id = app.resources.getIdentifier(icon, type, app.packageName)
        if (id != 0) return id
      }
    }
    return runCatching {
          @Suppress("DEPRECATION")
          val meta =
              app.packageManager.getApplicationInfo(
                      app.packageName,
                      PackageManager.GET_META_DATA,
                  )
                  .metaData
          // Falls back to the Firebase Messaging default icon meta-data, then to the app icon.
          meta?.getInt("com.google.firebase.messaging.default_notification_icon", 0) ?: 0
        }
        .getOrElse { 0 }
        .takeIf { it != 0 }
        ?: app.applicationInfo.icon
  }

  /** Foreground ringing. */
  private fun startRinging(app: Context) {
    // Any earlier player is released first, so at most one ringtone plays.
    stopRingtone()
    runCatching {
          val player = MediaPlayer()
          player.setAudioAttributes(
              AudioAttributes.Builder()
                  .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                  .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                  .build()
          )
          player.setDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
          player.isLooping = true
          // prepare() is synchronous and runs on the calling thread.
          player.prepare()
          player.start()
          ringtone = player
        }
        .onFailure {
          Log.w(TAG, "ringtone failed", it)
          ringtone = null
        }

    runCatching {
          val vibrator = app.getSystemService(Vibrator::class.java) ?: return@runCatching
          val pattern = longArrayOf(0, 800, 600, 800, 600)
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Repeat index 1 loops the on/off part of the pattern until cancel(), skipping the
            // initial zero delay.
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, 1))
          } else {
            @Suppress("DEPRECATION") vibrator.vibrate(pattern, 1)
          }
          // Recorded so that stopRingtone cancels the vibrator only when this code started it.
          vibrating = true
        }
        .onFailure {}
  }

  private fun stopRingtone() {
    ringtone?.let {
      runCatching { it.stop() }
      runCatching { it.release() }
    }
    ringtone = null

    if (vibrating) {
      vibrating = false
      runCatching { appContext?.getSystemService(Vibrator::class.java)?.cancel() }
    }
  }

  // ---- misc ----------------------------------------------------------------

  /** Number of regular notifications left in place when making room for a call. */
  private const val CALL_NOTIFICATION_HEADROOM = 20

  private fun makeRoomForCall(app: Context) {
    runCatching {
      val nm = app.getSystemService(NotificationManager::class.java) ?: return
      val ours = nm.activeNotifications.filter {
        // Our call notification must never evict ITSELF.
        (it.id != NOTIFICATION_ID || it.tag != null) && !it.isOngoing
      }.sortedBy { it.postTime }
      // With 25 candidates, the 5 oldest by post time are cancelled.
      val excess = ours.size - CALL_NOTIFICATION_HEADROOM
      if (excess <= 0) return
      ours.take(excess).forEach { nm.cancel(it.tag, it.id) }
    }.onFailure { Log.w(TAG, "makeRoomForCall failed", it) }
  }

  private fun isForeground(app: Context): Boolean {
    val keyguard = app.getSystemService(KeyguardManager::class.java)
    // A locked device always counts as background, so the notification path is used.
    if (keyguard?.isKeyguardLocked == true) return false
    val info = ActivityManager.RunningAppProcessInfo()
    ActivityManager.getMyMemoryState(info)
    // Lower importance values mean more important, so anything foreground or above counts.
    return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
  }

  private fun installLifecycle(app: Context) {
    if (lifecycleInstalled) return
    // With a non-Application context, the flag stays false so a later call can still install the
    // callbacks.
    val application = app.applicationContext as? Application ?: return
    lifecycleInstalled = true
    application.registerActivityLifecycleCallbacks(
        object : Application.ActivityLifecycleCallbacks {
          override fun onActivityResumed(activity: Activity) {
            // The trampoline and permission activities are never recorded, so the host screen
            // stays the presentation target.
            if (activity is SozvIncomingCallActivity || activity is SozvPermissionActivity) {
              // The permission gate is transient; do not make it a host context.
            } else {
              resumed = WeakReference(activity)
            }
          }
          override fun onActivityPaused(activity: Activity) {}
          override fun onActivityStarted(activity: Activity) {}
          override fun onActivityStopped(activity: Activity) {}
          override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
          override fun onActivityDestroyed(activity: Activity) {}
          override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        }
    )
  }

  /** Records [activity] as the host activity when none is known yet. */
  internal fun noteActivity(activity: Activity?) {
    if (activity == null || activity.isFinishing ||
        activity is SozvIncomingCallActivity || activity is SozvPermissionActivity) return
    // Only fills an empty slot; a resumed activity already recorded takes precedence.
    if (resumed?.get() == null) resumed = WeakReference(activity)
  }

  private fun hostContext(app: Context): Context = topActivity() ?: app

  private fun topActivity(): Activity? =
      resumed?.get()?.takeIf { !it.isFinishing && !it.isDestroyed }

  /** The configured locale, else the device language. */
  private fun localeOf(config: SozvIncomingConfig?): String =
      config?.locale ?: Locale.getDefault().language

  private fun toast(app: Context, text: String) {
    // A failing toast is ignored.
    main.post { runCatching { Toast.makeText(app, text, Toast.LENGTH_LONG).show() } }
  }

  private fun emit(action: String, payload: JSONObject) {
    // Without an emitter, events are dropped rather than queued.
    val send = emitter ?: return
    main.post { runCatching { send(action, payload) }.onFailure { Log.w(TAG, "emit $action failed", it) } }
  }

  private fun log(message: String) {
    Log.i(TAG, message)
  }

  /** Trimmed string value; null when missing, JSON null, empty or the literal "null". */
  private fun JSONObject.str(key: String): String? {
    if (!has(key) || isNull(key)) return null
    val value = optString(key).trim()
    // A value that is only whitespace also counts as missing.
    return value.takeIf { it.isNotEmpty() && it != "null" }
  }

  private enum class Phase {
    RINGING,
    ANSWERING,
    LIVE,
  }

  private class Active(val info: SozvIncomingInfo) {
    var phase: Phase = Phase.RINGING
    var shown = false
    var presenting = false
    var timeout: Runnable? = null

    /** The answer POST is in flight; its result settles a cancel that arrives meanwhile. */
    var answerInFlight = false
    /** The callee hung up while the answer POST was in flight; decline once it returns. */
    var declineAfterAnswer = false

    /** Waiting for the microphone permission result. */
    var awaitingMic = false

    /** Explicit wall-clock guard for the Activity launch plus permission wait. */
    var micDeadline: Runnable? = null
  }
}
