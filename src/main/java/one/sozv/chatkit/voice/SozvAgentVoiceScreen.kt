/*
 * Immutable screen model for the voice UI, with a helper that maps a phase to a localized status
 * word.
 */
package one.sozv.chatkit.voice

import one.sozv.chatkit.SozvAgentSnippetEvent
import one.sozv.chatkit.voice.SozvAgentVoiceMachine.Phase

/**
 * Screen model rendered from the voice state machine.
 */
data class SozvAgentVoiceScreen(
    val phase: Phase,
    val ready: Boolean,
    val connectingHint: Boolean,
    val muted: Boolean,
    val failure: String?,
    val userLine: String?,
    val userLive: Boolean,
    val answer: String?,
    val answerSpoken: Int,
    val filler: String?,
    val snippet: SozvAgentSnippetEvent?,
    val exchanged: Boolean,
    val carConnected: Boolean,
    val waitHint: Boolean = false,
) {
    companion object {
        /** Localized status word for a phase; while listening, [waitHint] shows "connecting" instead. */
        fun word(locale: String?, phase: Phase, waitHint: Boolean = false): String {
            // Each phase picks a string key; any phase not listed, such as LISTENING, yields
            // w_listening, or w_connecting when waitHint is true.
            val key = when (phase) {
                Phase.THINK -> "w_thinking"
                Phase.SPEAK -> "w_speaking"
                Phase.MUTE -> "w_muted"
                // OFF and ENDED share the offline word.
                Phase.OFF, Phase.ENDED -> "w_offline"
                else -> if (waitHint) "w_connecting" else "w_listening"
            }
            // The key is looked up for the given locale, which may be null.
            return SozvAgentVoiceStrings.t(locale, key)
        }
    }
}
