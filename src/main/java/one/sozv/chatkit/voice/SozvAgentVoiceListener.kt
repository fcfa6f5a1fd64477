package one.sozv.chatkit.voice

import one.sozv.chatkit.SozvAgentSnippetEvent
import one.sozv.chatkit.SozvSnippetAction
import org.json.JSONException

/**
 * Contrat bas-niveau de session voix — un consommateur implémente cette
 * interface quand il veut piloter sa propre UI.
 *
 * Tous les callbacks sont optionnels (no-op par défaut) — n'implémentez que ce
 * qui vous intéresse.
 */
public interface SozvAgentVoiceListener {
    /** Changement d'état haut-niveau. */
    @Throws(JSONException::class)
    public fun onState(state: SozvAgentVoiceState): Unit = Unit

    /** Snippet structuré arrivé. */
    @Throws(JSONException::class)
    public fun onSnippet(event: SozvAgentSnippetEvent): Unit = Unit

    /** Chunk de transcription, partiel ou final. */
    @Throws(JSONException::class)
    public fun onTranscript(role: String, text: String, isFinal: Boolean): Unit = Unit

    /** Action utilisateur sur un snippet. */
    @Throws(JSONException::class)
    public fun onSnippetAction(action: SozvSnippetAction): Unit = Unit

    /** Bascule bulle/overlay. */
    @Throws(JSONException::class)
    public fun onCollapsedChanged(collapsed: Boolean): Unit = Unit

    /** Demande d'ouverture des conversations ; renvoie false par défaut. */
    public fun onOpenChat(): Boolean = false

    /** Demande d'ouverture de la vue voiture. */
    public fun onOpenCar(): Unit = Unit

    /** Fin de session. */
    @Throws(JSONException::class)
    public fun onEnded(reason: String): Unit = Unit
}
