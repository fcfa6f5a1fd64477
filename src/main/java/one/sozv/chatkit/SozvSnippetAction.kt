package one.sozv.chatkit

import org.json.JSONObject

/**
 * 앱 스니펫 내부 액션이 앱(클라이언트)으로 전달하는 이벤트.
 *
 * @property id 액션 ID.
 * @property snippetId 스니펫 ID.
 * @property payload 액션 페이로드. 없으면 null.
 */
data class SozvSnippetAction(
    val id: String,
    val payload: JSONObject?,
    val snippetId: String,
)
