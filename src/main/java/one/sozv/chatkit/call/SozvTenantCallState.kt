package one.sozv.chatkit.call

import one.sozv.chatkit.SozvAgentSnippetEvent

/**
 * Снимок состояния звонка для одной комнаты: стадия звонка, заметка экрана,
 * ход разговора (последняя реплика и своя реплика) и сниппеты агента ([snippets]).
 */
class SozvTenantCallState(
    val roomToken: String,
    val callId: String,
    val phase: SozvTenantCallPhase,
    val isMuted: Boolean,
    /** Заметка экрана о неотвеченном звонке, если есть. */
    val notice: String?,
    /** Последняя реплика в звонке — чужая или своя, как есть. */
    val lastTranscript: String?,
    /** [lastTranscript] — реплика самого клиента. */
    val isLastTranscriptFromSelf: Boolean,
    /** [lastTranscript] — ещё распознаётся, ждём финальную версию. */
    val isLastTranscriptPartial: Boolean,
    /** Последняя НЕпартиальная своя реплика. */
    val lastOwnTranscript: String?,
    /**
     * Сниппеты агента в обратной хронологии (свежий первым).
     */
    val snippets: List<SozvAgentSnippetEvent>,
) {
    /**
     * Log form: the transcript is cut to 40 characters and snippets appear only as a count;
     * roomToken and the transcript flags are left out.
     */
    override fun toString(): String =
        "SozvTenantCallState(callId=$callId, phase=$phase, muted=$isMuted, notice=$notice, " +
            "transcript=${lastTranscript?.take(40)}, snippets=${snippets.size})"
}
