package one.sozv.chatkit

import one.sozv.chatkit.call.SozvTenantCallArgs

/** Header call-affordance routing. */
internal object SozvHeaderCall {
    enum class Mode { NONE, HOST, AGENT }

    /**
     * An agent without an operator gets the agent voice surface when it can take the
     * call, else none; otherwise the host surface shows when host calls are enabled.
     */
    fun mode(
        callsEnabled: Boolean,
        agent: SozvChatAgent?,
        hasOperator: Boolean,
        hasRoomTokens: Boolean,
        agentAnswering: Boolean,
    ): Mode = when {
        // An agent with no operator never falls back to the host surface, even when host calls are
        // enabled.
        agent != null && !hasOperator ->
            if (agent.callEnabled && hasRoomTokens && agentAnswering) Mode.AGENT else Mode.NONE
        callsEnabled -> Mode.HOST
        else -> Mode.NONE
    }

    /** Any call affordance shows unless the mode is [Mode.NONE]. */
    fun showsCall(mode: Mode): Boolean = mode != Mode.NONE

    /** Only the host surface can place a video call. */
    fun showsVideo(mode: Mode): Boolean = mode == Mode.HOST

    /**
     * Dispatch a call pick: the host surface emits the `call` / `video_call`
     * commands; the agent surface is voice-only and starts the agent call.
     */
    fun route(mode: Mode, video: Boolean, emitHost: (cmd: String) -> Unit, startAgentCall: () -> Unit) {
        // Every mode but AGENT emits the host command; a video pick in AGENT mode does nothing, in
        // line with showsVideo.
        if (mode != Mode.AGENT) {
            emitHost(if (video) "video_call" else "call")
        } else if (!video) {
            startAgentCall()
        }
    }

    /** Args for the agent call screen, or null when the agent, a token or the API URL is missing. */
    fun agentCallArgs(
        apiBaseUrl: String,
        roomToken: String?,
        participantToken: String?,
        agent: SozvChatAgent?,
        contactName: String,
        locale: String?,
        isDarkTheme: Boolean,
    ): SozvTenantCallArgs? {
        // Blank tokens or a blank API URL count as missing, so no call screen starts with unusable
        // args.
        if (agent == null || roomToken.isNullOrBlank() || participantToken.isNullOrBlank() || apiBaseUrl.isBlank()) return null
        return SozvTenantCallArgs.builder(apiBaseUrl, roomToken, participantToken)
            .agent(agent)
            .role("caller")
            .contactName(contactName)
            .locale(locale)
            .isDarkTheme(isDarkTheme)
            .build()
    }
}
