package one.sozv.chatkit.voice

import one.sozv.chatkit.call.SozvTenantCallArgs

/**
 * Receives the resolved tenant session for the agent voice call, or the
 * reason resolving it failed.
 */
interface SozvAgentVoiceResolution {
  fun onResolved(args: SozvTenantCallArgs)
  /**
   * reason may be null when no cause is given.
   */
  fun onFailed(reason: String?)
}
