package one.sozv.chatkit

import org.webrtc.VideoSink

/**
 * Callbacks del host para los controles del modal de llamada. Cada uno recibe el id del agente.
 */
class SozvCallControls @JvmOverloads constructor(
    val onToggleMute: (agentId: String) -> Unit,
    val onEnd: (agentId: String) -> Unit,
    /** Abre la pantalla de la llamada. */
    val onOpen: (agentId: String) -> Unit,
    /** Alterna el video. */
    val onToggleVideo: ((agentId: String) -> Unit)? = null,
    /** Alterna el altavoz. */
    val onToggleSpeaker: ((agentId: String) -> Unit)? = null,
    /** Alterna entre las llamadas retenidas. */
    val onSwapHeld: ((agentId: String) -> Unit)? = null,
    /** Une las llamadas retenidas. */
    val onMergeHeld: ((agentId: String) -> Unit)? = null,
    /** Conecta los sinks de video del host a la llamada.
     *  `(agentId, sink remoto, sink local)`. */
    val onAttachVideo: ((
        agentId: String,
        remote: VideoSink,
        local: VideoSink?,
    ) -> Unit)? = null,
    /** Desconecta los sinks de video del host de la llamada. */
    val onDetachVideo: ((
        agentId: String,
        remote: VideoSink,
        local: VideoSink?,
    ) -> Unit)? = null,
    /** Abre el diálogo de la llamada. */
    val onOpenDialog: ((agentId: String) -> Unit)? = null,
)
