package one.sozv.chatkit.call

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Имена событий и ключей wire-протокола групповых звонков: сборка исходящих пейлоадов
 * и разбор входящих — одно место владеет всеми именами протокола.
 */
internal object SozvGroupProtocol {
    const val EVENT_STATE = "external_group_state"
    const val EVENT_PEERS = "external_group_peers"
    const val EVENT_SIGNAL = "external_group_signal"
    const val EVENT_ERROR = "external_group_error"
    const val EVENT_PEER_GONE = "external_group_peer_gone"
    const val EVENT_TRANSFER_FAILED = "external_group_transfer_failed"
    const val EVENT_ACTION = "external_group_action"

    /**
     * EVENT_ACTION is not in this list.
     */
    val INCOMING_EVENTS = listOf(
        EVENT_STATE,
        EVENT_PEERS,
        EVENT_SIGNAL,
        EVENT_PEER_GONE,
        EVENT_TRANSFER_FAILED,
        EVENT_ERROR,
    )

    const val ROLE_GUEST = "guest"

    /**
     * Поля, добавляемые к join при групповом звонке. Гостю ожидание снимается явно
     * (`standby: false`, `explicit: true`); для остальных ролей добавляется только `group`.
     */
    fun addJoinFields(payload: JSONObject, role: String): JSONObject = payload.apply {
        // The payload is changed in place and returned, not copied.
        put("group", true)
        if (role == ROLE_GUEST) {
            put("standby", false)
            put("explicit", true)
        }
    }

    /** Копия `body` с комнатой, адресатом и типом сигнала. */
    fun signalPayload(roomToken: String, to: String, type: String, body: JSONObject): JSONObject =
        JSONObject(body.toString()).apply {
            put("roomToken", roomToken)
            put("to", to)
            put("type", type)
        }

    /** `fields` не изменяется, копируется. */
    fun actionPayload(action: String, fields: JSONObject = JSONObject()): JSONObject =
        JSONObject(fields.toString()).put("action", action)

    /**
     * Цель для добавления в групповой звонок. `orderId` берётся из самого пункта в
     * первую очередь, переданный — запасной.
     */
    @Throws(JSONException::class)
    fun target(item: SozvGroupDirectoryItem, orderId: String?): JSONObject = JSONObject().apply {
        put("external_user_id", item.id)
        put("display_name", item.name)
        item.kind?.let { put("kind", it) }
        (item.orderId ?: orderId)?.let { put("order_id", it) }
    }

    /**
     * Срезает лимиты: не больше 12 разделов, 50 пунктов в разделе и 60 символов заголовка;
     * пункты без id и пустые разделы отбрасываются.
     */
    fun normalized(sections: List<SozvGroupDirectorySection>): List<SozvGroupDirectorySection> {
        return sections.take(12).mapNotNull { section ->
            val items = section.items.take(50).filter { it.id.isNotBlank() }
            if (items.isEmpty()) null
            else SozvGroupDirectorySection(section.title.take(60), items)
        }
    }

    fun sections(array: JSONArray?): List<SozvGroupDirectorySection> {
        if (array == null) return emptyList()
        val result = mutableListOf<SozvGroupDirectorySection>()
        for (i in 0 until array.length()) {
            val section = array.optJSONObject(i) ?: continue
            val items = section.optJSONArray("items") ?: continue
            // A section whose items all lack an id is still added here, with an empty list.
            if (items.length() == 0) continue
            val parsed = mutableListOf<SozvGroupDirectoryItem>()
            for (j in 0 until items.length()) {
                val item = items.optJSONObject(j) ?: continue
                parsed.add(
                    SozvGroupDirectoryItem(
                        id = text(item, "id") ?: continue,
                        name = text(item, "name") ?: text(item, "id") ?: "",
                        subtitle = text(item, "subtitle"),
                        status = text(item, "status"),
                        kind = text(item, "kind"),
                        orderId = text(item, "order_id"),
                        disabled = item.optBoolean("disabled", false),
                    ),
                )
            }
            result.add(SozvGroupDirectorySection(text(section, "title").orEmpty(), parsed))
        }
        return result
    }

    fun text(json: JSONObject?, key: String): String? {
        if (json == null || json.isNull(key) || !json.has(key)) return null
        // Non-string values such as numbers become their string form. Blank or whitespace-only
        // values become null.
        return json.opt(key)?.toString()?.trim()?.ifEmpty { null }
    }

    fun strings(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        val result = mutableListOf<String>()
        for (i in 0 until array.length()) {
            val value = array.optString(i)
            // Empty strings are dropped, as are elements that optString turns into "".
            if (value.isNotEmpty()) result.add(value)
        }
        return result
    }
}
