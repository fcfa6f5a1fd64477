package one.sozv.chatkit

/**
 * “이전 채팅” 순수 로직.
 */
object SozvPreviousChat {

    /** 이전 채팅에 담을 입력 줄. */
    class Line(
        val id: String,
        val text: String,
        val senderName: String?,
        val isMine: Boolean,
        val createdAt: String?,
        val agentHidden: Boolean = false,
        val metadataKind: String? = null,
    )

    /**
     * 기존 이전 채팅에 피드의 보이는 줄을 이어 붙이고 마지막 [limit]개만 남긴다.
     * @param prior 기존 이전 채팅
     * @param feed 이어 붙일 피드 줄(빈 줄·숨김 줄 제외)
     * @param limit 유지 개수
     */
    fun forNewChat(
        prior: List<SozvChatPreviousMessage>,
        feed: List<Line>,
        limit: Int,
    ): List<SozvChatPreviousMessage> {
        val carried = feed
            .filter { it.text.isNotBlank() && !isHiddenFeedLine(it.agentHidden, it.metadataKind) }
            .map { SozvChatPreviousMessage(it.id, it.text, it.senderName, it.isMine, it.createdAt) }
        /**
         * Prior lines come first, so trimming drops the oldest. For example, 3 prior plus 4
         * carried with limit 5 drops 2 prior. A negative limit throws.
         */
        return (prior + carried).takeLast(limit)
    }

    /**
     * 날짜 구분선을 넣을 인덱스.
     * @param parse createdAt → 시각(Long)
     * @return 날짜 구분선을 넣을 인덱스 → 해당 줄의 시각
     */
    fun dayLineIndices(
        messages: List<SozvChatPreviousMessage>,
        parse: (String?) -> Long?,
    ): Map<Int, Long> {
        val dates = messages.map { parse(it.createdAt) }
        // The !! relies on separatorIndices returning only indices whose parsed time is non-null.
        return SozvChatDays.separatorIndices(dates).associateWith { dates[it]!! }
    }
}
