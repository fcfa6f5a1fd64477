package one.sozv.chatkit.call

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import one.sozv.chatkit.R

/** The ringing and missed-call notifications of an incoming call, and the Do Not Disturb access they need. */
object SozvIncomingCallNotification {

    class Spec(
        val contactName: String,
        val subtitle: String?,
        val isVideo: Boolean,
        val locale: String,
        val smallIcon: Int,
        val accentColor: Int?,
        val contentIntent: PendingIntent,
        val fullScreenIntent: PendingIntent,
        val acceptIntent: PendingIntent,
        val declineIntent: PendingIntent,
        val timeoutMs: Long?,
    )

    class MissedSpec(
        val name: String,
        /** "HH:mm". */
        val time: String,
        val locale: String,
        val smallIcon: Int,
        val contentIntent: PendingIntent,
        val callBackIntent: PendingIntent?,
        val accentColor: Int?,
    )

    /** True while the app may not let calls through Do Not Disturb. */
    fun needsDndAccess(context: Context): Boolean =
        context.getSystemService(NotificationManager::class.java)?.isNotificationPolicyAccessGranted != true

    fun dndAccessSettingsIntent(): Intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)

    /**
     * Creates the call channel if missing and returns its id: with Do Not Disturb access the
     * "<channelId>_dnd" channel, which rings through Do Not Disturb. [configure] sets its sound
     * and vibration; a channel that exists keeps the user's settings.
     */
    fun ensureCallChannel(
        context: Context,
        channelId: String,
        name: String,
        configure: (NotificationChannel) -> Unit,
    ): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return channelId
        val nm = context.getSystemService(NotificationManager::class.java) ?: return channelId
        val bypassDnd = !needsDndAccess(context)
        val id = if (bypassDnd) channelId + "_dnd" else channelId
        if (nm.getNotificationChannel(id) == null) {
            val channel = NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH)
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            channel.setBypassDnd(bypassDnd)
            configure(channel)
            nm.createNotificationChannel(channel)
        }
        return id
    }

    fun build(context: Context, channelId: String, spec: Spec): Notification {
        val text = spec.subtitle ?: NativeCallL10n.t(
            if (spec.isVideo) "Incoming video call" else "Incoming audio call",
            spec.locale,
        )
        return NotificationCompat.Builder(context, channelId)
            .setSmallIcon(spec.smallIcon)
            .setContentTitle(spec.contactName)
            .setContentText(text)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setContentIntent(spec.contentIntent)
            .setFullScreenIntent(spec.fullScreenIntent, true)
            .addAction(R.drawable.ic_native_phone_down_fill, NativeCallL10n.t("Decline", spec.locale), spec.declineIntent)
            .addAction(
                if (spec.isVideo) R.drawable.ic_native_video_fill else R.drawable.ic_native_phone_fill,
                NativeCallL10n.t("Accept", spec.locale),
                spec.acceptIntent,
            )
            .apply {
                spec.accentColor?.let { setColor(it) }
                spec.timeoutMs?.takeIf { it > 0 }?.let { setTimeoutAfter(it) }
                // Before channels the notification itself rings.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                    setVibrate(longArrayOf(0, 800, 600, 800, 600))
                }
            }
            .build()
    }

    fun buildMissed(context: Context, channelId: String, spec: MissedSpec): Notification =
        NotificationCompat.Builder(context, channelId)
            .setSmallIcon(spec.smallIcon)
            .setContentTitle(NativeCallL10n.t("Missed call", spec.locale))
            .setContentText(listOf(spec.name, spec.time).filter { it.isNotBlank() }.joinToString(" · "))
            .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
            .setAutoCancel(true)
            .setContentIntent(spec.contentIntent)
            .apply {
                spec.accentColor?.let { setColor(it) }
                spec.callBackIntent?.let {
                    addAction(R.drawable.ic_native_phone_fill, NativeCallL10n.t("Call back", spec.locale), it)
                }
            }
            .build()
}
