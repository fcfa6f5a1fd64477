/*
 * Prepares device audio for a voice session and undoes it afterwards. begin switches to
 * communication mode, remembering any earlier mode, and routes output to the built-in speaker only
 * when no external route is found. end reverses both unless the call continues. The begun flag
 * ties the two together, so end does nothing unless begin ran first. Each platform call is wrapped
 * in runCatching, so a failure skips that step instead of throwing.
 */
package one.sozv.chatkit.voice

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

/**
 * Prépare l'audio d'une session voix : mode communication et, à défaut de
 * route externe déjà présente (casque filaire, USB, Bluetooth SCO), sortie
 * forcée sur le haut-parleur. [end] rétablit le routage et le mode d'origine,
 * sauf si l'appel continue.
 */
internal class SozvAgentVoiceAudio(context: Context) {
    private val manager =
        context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    private var savedMode: Int? = null
    private var routedSpeaker = false
    private var begun = false

    fun begin() {
        // Repeated begin calls are ignored, so savedMode keeps the mode seen at the first call.
        if (begun) return
        begun = true
        val audio = manager ?: return
        runCatching {
            val mode = audio.mode
            // savedMode stays null when the device is already in communication mode, so end will
            // not change the mode.
            if (mode != AudioManager.MODE_IN_COMMUNICATION) {
                savedMode = mode
                audio.mode = AudioManager.MODE_IN_COMMUNICATION
            }
        }
        if (hasExternalRoute(audio)) return
        // This is true only when the speaker route was actually applied. A failed call, or no
        // built-in speaker on Android 12+, leaves it false, so end does not clear a route it never
        // set.
        routedSpeaker = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val target = audio.availableCommunicationDevices
                    .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                target != null && audio.setCommunicationDevice(target)
            } else {
                @Suppress("DEPRECATION")
                run {
                    audio.isSpeakerphoneOn = true
                    true
                }
            }
        }.getOrDefault(false)
    }

    fun end(callContinues: Boolean) {
        if (!begun) return
        begun = false
        val audio = manager ?: return
        // begun is already false here, so a later end returns early even though routing and the
        // mode were left in place.
        if (callContinues) return
        if (routedSpeaker) {
            runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    audio.clearCommunicationDevice()
                } else {
                    @Suppress("DEPRECATION")
                    audio.isSpeakerphoneOn = false
                }
            }
        }
        val restore = savedMode
        if (restore != null) {
            // The mode is restored only if it is still communication mode, so a mode changed
            // elsewhere in the meantime is kept.
            runCatching { if (audio.mode == AudioManager.MODE_IN_COMMUNICATION) audio.mode = restore }
        }
        savedMode = null
        routedSpeaker = false
    }

    private fun hasExternalRoute(audio: AudioManager): Boolean = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12+, any available communication device outside BUILT_IN counts as
            // external. Older versions match only the EXTERNAL_OUTPUTS types.
            audio.availableCommunicationDevices.any { it.type !in BUILT_IN }
        } else {
            audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                .any { it.type in EXTERNAL_OUTPUTS }
        }
    }.getOrDefault(false)

    private companion object {
        val BUILT_IN = setOf(
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
            AudioDeviceInfo.TYPE_TELEPHONY,
        )

        val EXTERNAL_OUTPUTS = setOf(
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_USB_HEADSET,
        )
    }
}
