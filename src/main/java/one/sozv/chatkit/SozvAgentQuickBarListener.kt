package one.sozv.chatkit

/**
 * Oyente de los eventos del quick bar de un agente.
 */
fun interface SozvAgentQuickBarListener {
    /**
     * Receives one event per call; branch on event.kind to tell the four kinds apart.
     */
    fun onEvent(event: SozvAgentQuickBarEvent)
}
