package one.sozv.chatkit.voice

import java.util.UUID
import one.sozv.chatkit.call.SozvTenantCallArgs
import one.sozv.chatkit.call.SozvTenantProtocol
import org.json.JSONObject

/**
 * Agent voice event names and the parsing/building of their payloads:
 *  - `agent_action` → ack `{agent:{call_text, voice_ui}}`.
 *  - `agent_call_state` ← `{roomToken, call:{id,state,reason}}`.
 *  - `direct_chat_send` → ack `{ok}`; `agent_voice_state`
 *    ← `{roomToken,state,text,full,at_ms,callId}`.
 */
internal object SozvAgentVoiceProtocol {
  const val EVENT_AGENT_ACTION = "agent_action"
  const val EVENT_CHAT_SEND = "direct_chat_send"
  const val EVENT_CALL_STATE = "agent_call_state"
  const val EVENT_VOICE_STATE = "agent_voice_state"

  /** Server `voice_ui` values. */
  const val UI_VOICE = "voice"
  const val UI_CALL = "call"

  class StartAck(
    val voiceUi: String?,
    val callText: Boolean?,
    /** Whether the server accepted the join. */
    val joinAccepted: Boolean = false,
  )

  class CallState(val callId: String?, val state: String, val reason: String?)

  class VoiceState(
    val callId: String?,
    val state: String,
    val text: String?,
    val atMs: Long?,
    val full: String? = null,
  )

  fun startAck(ack: JSONObject?): StartAck {
    val joinAccepted = SozvTenantProtocol.joinAccepted(ack)
    /**
     * Without an `agent` object the join flag from the ack is still reported, and voiceUi and
     * callText stay null.
     */
    val agent = ack?.optJSONObject("agent") ?: return StartAck(null, null, joinAccepted)
    /**
     * voice_ui is trimmed and lowercased so it can be compared with UI_VOICE and UI_CALL; a
     * non-boolean call_text gives null, not false.
     */
    return StartAck(
      voiceUi = SozvTenantProtocol.text(agent, "voice_ui")?.trim()?.lowercase(),
      callText = agent.opt("call_text") as? Boolean,
      joinAccepted = joinAccepted,
    )
  }

  /** Null for another room's frame; frames without a room count as ours. */
  fun callState(payload: JSONObject?, roomToken: String): CallState? {
    if (payload == null || !sameRoom(payload, roomToken)) return null
    // A frame with no `call` object or no `state` is dropped.
    val call = payload.optJSONObject("call") ?: return null
    return CallState(
      callId = SozvTenantProtocol.text(call, "id"),
      state = SozvTenantProtocol.text(call, "state")?.trim()?.lowercase() ?: return null,
      reason = SozvTenantProtocol.text(call, "reason"),
    )
  }

  fun voiceState(payload: JSONObject?, roomToken: String): VoiceState? {
    if (payload == null || !sameRoom(payload, roomToken)) return null
    val state = SozvTenantProtocol.text(payload, "state")?.trim()?.lowercase() ?: return null
    // Unknown server states are dropped here, so only SERVER_VOICE_STATES reach the caller; at_ms
    // takes any JSON number, truncated to Long.
    if (state !in SozvAgentVoiceMachine.SERVER_VOICE_STATES) return null
    return VoiceState(
      callId = SozvTenantProtocol.text(payload, "callId"),
      state = state,
      text = SozvTenantProtocol.text(payload, "text"),
      atMs = (payload.opt("at_ms") as? Number)?.toLong(),
      full = SozvTenantProtocol.text(payload, "full"),
    )
  }

  /** Both `content` and `text` carry the utterance. */
  fun chatSendPayload(
    args: SozvTenantCallArgs,
    text: String,
    clientMessageId: String,
    /** Tags the turn's metadata as coming from the voice preroll. */
    voicePreroll: Boolean = false,
  ): JSONObject {
    // The same trimmed text goes into both `content` and `text`.
    val trimmed = text.trim()
    val metadata =
      JSONObject().put("client_message_id", clientMessageId).apply {
        if (voicePreroll) put("source", "voice").put("voice_preroll", true)
      }
    return JSONObject()
      .put("roomToken", args.roomToken)
      .put("participantToken", args.participantToken)
      .put("content", trimmed)
      .put("text", trimmed)
      .put("client_message_id", clientMessageId)
      .put("metadata", metadata)
  }

  /** Only an explicit `{ok:true}` ack counts as accepted. */
  fun chatSendAccepted(ack: JSONObject?): Boolean = ack?.optBoolean("ok", false) == true

  /** `voice-` followed by the first 20 hex chars of a random UUID. */
  fun newClientMessageId(): String =
    "voice-" + UUID.randomUUID().toString().replace("-", "").take(20)

  private fun sameRoom(payload: JSONObject, roomToken: String): Boolean {
    // A frame without roomToken counts as ours; one that has it must match exactly.
    val frameRoom = SozvTenantProtocol.text(payload, "roomToken") ?: return true
    return frameRoom == roomToken
  }
}
