/*
 * Builds the localized title, subtitle and button text for a card offering to take over a desk
 * call that is live on another device. Russian or English is picked per call through
 * SozvGroupText.ru, and the title wording depends on the call's channel. The subtitle joins the
 * peer name and the elapsed time with " · ", with a fallback line when neither is known.
 */
package one.sozv.chatkit.call

object SozvDeskPullText {
    private fun ru(locale: String?) = SozvGroupText.ru(locale)

    fun title(call: SozvDeskLiveCall, locale: String?): String =
        if (ru(locale)) {
            when (call.channel) {
                "browser" -> "Идёт разговор в браузере"
                "phone" -> "Идёт разговор на IP-телефоне"
                else -> "Идёт разговор на ${call.label?.takeIf { it.isNotBlank() } ?: "другом телефоне"}"
            }
        } else {
            when (call.channel) {
                "browser" -> "Call in progress in the browser"
                "phone" -> "Call in progress on the IP phone"
                else -> "Call in progress on ${call.label?.takeIf { it.isNotBlank() } ?: "another phone"}"
            }
        }

    fun subtitle(call: SozvDeskLiveCall, nowMs: Long, locale: String?): String {
        val parts = mutableListOf<String>()
        call.peerName?.takeIf { it.isNotBlank() }?.let { parts.add(it) }
        // Elapsed seconds come from integer division, e.g. since 1000 and now 66500 give 65 s; a
        // start time in the future adds no duration.
        call.sinceMs?.let { since ->
            if (nowMs >= since) parts.add(SozvCallToast.formatDuration((nowMs - since) / 1000))
        }
        // With no peer or duration, the label is shown unless the channel is "app", and a generic
        // dispatch phrase is shown otherwise.
        if (parts.isEmpty()) {
            parts.add(
                call.label?.takeIf { it.isNotBlank() && call.channel != "app" }
                    ?: if (ru(locale)) "звонок диспетчерской" else "dispatch call",
            )
        }
        return parts.joinToString(" · ")
    }

    fun action(locale: String?): String =
        if (ru(locale)) "Забрать сюда" else "Take it here"
}
