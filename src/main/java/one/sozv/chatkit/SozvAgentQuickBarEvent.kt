package one.sozv.chatkit

import org.json.JSONObject

/**
 * Evento del quick bar de un agente. El partner lo recibe por [SozvAgentQuickBarListener.onEvent].
 *
 * Mapeo de los `kind`:
 * - `"compose"` — el botón compose. `text`/`suggestionId` nulos.
 * - `"dictation"` — el usuario terminó un dictado. `text` es lo dictado y [initialAction] lo envía
 *   con origen `"dictation"`.
 * - `"suggestion"` — el usuario marcó una sugerencia. `text` = título visible, `suggestionId` su id,
 *   y [initialAction] envía el título con origen `"suggestion"` y el id de la sugerencia.
 * - `"call"` — el botón de llamada. `text`/`suggestionId` nulos.
 */
class SozvAgentQuickBarEvent internal constructor(
    val agentId: String,
    val kind: String,
    val text: String?,
    val suggestionId: String?,
    /** Acción inicial del chat asociada al evento. */
    val initialAction: SozvChatInitialAction,
) {
    /** Serializa el evento; los campos nulos se omiten. */
    fun toJson(): JSONObject {
        // The chained puts return this same object, so the optional fields below land in it too.
        val json = JSONObject()
            .put("agentId", agentId)
            .put("kind", kind)
            .put("initialAction", initialAction.toJson())
        // A null text or suggestionId is left out instead of written as JSON null, so compose and
        // call events have neither key.
        text?.let { json.put("text", it) }
        suggestionId?.let { json.put("suggestionId", it) }
        return json
    }

    /**
     * The output holds the full JSON, including any dictated text or suggestion title.
     */
    override fun toString(): String = "SozvAgentQuickBarEvent(${toJson()})"

    /**
     * The factories are internal, so only this module creates events, and each pairs a kind with
     * its matching initialAction.
     */
    companion object {
        /** Fábricas por kind. */
        internal fun compose(agentId: String): SozvAgentQuickBarEvent =
            SozvAgentQuickBarEvent(
                agentId = agentId,
                kind = KIND_COMPOSE,
                text = null,
                suggestionId = null,
                initialAction = SozvChatInitialAction.compose(),
            )

        /** Dictado terminado. */
        internal fun dictation(agentId: String, text: String): SozvAgentQuickBarEvent =
            SozvAgentQuickBarEvent(
                agentId = agentId,
                kind = KIND_DICTATION,
                text = text,
                suggestionId = null,
                initialAction = SozvChatInitialAction.send(
                    text = text,
                    source = "dictation",
                    suggestionId = null,
                ),
            )

        /** Sugerencia marcada por el usuario. */
        internal fun suggestion(
            agentId: String,
            suggestion: SozvChatAgentSuggestion,
        ): SozvAgentQuickBarEvent =
            SozvAgentQuickBarEvent(
                agentId = agentId,
                kind = KIND_SUGGESTION,
                text = suggestion.title,
                suggestionId = suggestion.id,
                initialAction = SozvChatInitialAction.send(
                    text = suggestion.title,
                    source = "suggestion",
                    suggestionId = suggestion.id,
                ),
            )

        /**
         * A call carries no text, and its initialAction is the call action rather than a send.
         */
        internal fun call(agentId: String): SozvAgentQuickBarEvent =
            SozvAgentQuickBarEvent(
                agentId = agentId,
                kind = KIND_CALL,
                text = null,
                suggestionId = null,
                initialAction = SozvChatInitialAction.call(),
            )

        const val KIND_CALL = "call"
        const val KIND_COMPOSE = "compose"
        const val KIND_DICTATION = "dictation"
        const val KIND_SUGGESTION = "suggestion"
    }
}
