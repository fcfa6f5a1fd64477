package one.sozv.chatkit.voice

/**
 * Host-supplied resolver of the agent voice-call session; reports the outcome
 * to [result].
 */
fun interface SozvAgentVoiceResolver {
  /**
   * The outcome goes to result instead of a return value.
   */
  fun resolve(result: SozvAgentVoiceResolution)
}
