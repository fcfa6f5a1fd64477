package one.sozv.chatkit.call

import one.sozv.chatkit.SozvChatAgent

/**
 * Presentation parameters of a call.
 */
data class SozvCallPresentation(
    val accentColor: Int? = null,
    val aiAnalysis: Boolean = false,
    val aiDetailsUrl: String? = null,
    val profileLabel: String? = null,
    val subtitle: String? = null,
    val agent: SozvChatAgent? = null,
    val callContext: SozvCallContext? = null,
)
