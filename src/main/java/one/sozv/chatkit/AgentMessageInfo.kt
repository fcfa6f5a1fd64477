/*
 * Turns a message's JSON metadata into an AgentMessageInfo, or null when the message is not
 * agent-related. parse accepts the four fixed kinds. It accepts the suggestions kind when there is
 * an agent object or a suggestions key. It accepts an empty kind when an agent object is present,
 * and that kind defaults to agent_message. The derived properties then classify the result for the
 * feed: streaming state, hidden sections and quick-reply eligibility.
 */
package one.sozv.chatkit

import org.json.JSONObject

/** Нормализованная интерпретация `metadata.agent` и `metadata.kind`. */
internal data class AgentMessageInfo(
  val kind: String,
  val agentId: String?,
  val stream: String?,
  val suggestions: List<SozvChatAgentSuggestion>,
  val snippet: SozvSnippet?,
  /** Имя живого оператора (из `metadata.operator`). */
  val operatorName: String? = null,
) {
  /** Сообщение ещё стримится. */
  val isStreaming: Boolean get() = stream == "pending" || stream == "streaming"

  /** Финальное сообщение агента. */
  val isFinished: Boolean get() = !isStreaming

  /** Служебное событие/секция, не входящая в ленту сообщений как пузырь. */
  val isHiddenInFeed: Boolean get() = kind == KIND_SUGGESTIONS

  /** Сообщение даёт быстрые ответы. */
  val givesQuickReplies: Boolean get() = kind == KIND_MESSAGE || kind == KIND_SUGGESTIONS

  companion object {
    const val KIND_MESSAGE = "agent_message"
    const val KIND_SNIPPET = "snippet"
    const val KIND_SUGGESTIONS = "suggestions"
    const val KIND_HANDOFF = "agent_handoff"
    const val KIND_OPERATOR_JOINED = "agent_operator_joined"

    /** Возвращает null, если сообщение не относится к агент-метаданным. */
    fun parse(metadata: JSONObject?): AgentMessageInfo? {
      metadata ?: return null
      val agentJson = metadata.optJSONObject("agent")
      val rawKind = metadata.optString("kind", "").trim()

      val known = rawKind == KIND_MESSAGE || rawKind == KIND_SNIPPET ||
        rawKind == KIND_HANDOFF || rawKind == KIND_OPERATOR_JOINED
      val hasAgentContext = agentJson != null
      // Traced cases: kind "suggestions" with neither an agent object nor a suggestions key
      // returns null. Kind "" with an agent object passes and becomes agent_message. Any other
      // unknown kind, such as "foo", returns null.
      if (!known && !(rawKind == KIND_SUGGESTIONS && (hasAgentContext || metadata.has("suggestions")))) {
        if (rawKind.isNotEmpty() || !hasAgentContext) return null
      }

      val kind = if (rawKind.isNotEmpty()) rawKind else KIND_MESSAGE
      val agentId = agentJson?.optString("id", "")?.trim().orEmpty().ifEmpty { null }
      // Stream is lowercased, so "Streaming" counts as streaming, while a blank value becomes null
      // and isFinished reports true.
      val stream = agentJson?.optString("stream", "")?.trim()?.lowercase().orEmpty().ifEmpty { null }
      val suggestions = SozvChatAgentSuggestion.listFromJson(metadata.optJSONArray("suggestions"))
      val snippet = if (kind == KIND_SNIPPET) SozvSnippet.fromMessageMetadata(metadata) else null
      val operatorName = metadata.optJSONObject("operator")?.optString("name", "")?.trim()?.takeIf { it.isNotEmpty() }

      return AgentMessageInfo(
        kind = kind,
        agentId = agentId,
        stream = stream,
        suggestions = suggestions,
        snippet = snippet,
        operatorName = operatorName,
      )
    }
  }
}
