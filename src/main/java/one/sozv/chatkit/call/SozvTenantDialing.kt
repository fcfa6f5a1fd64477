package one.sozv.chatkit.call

import java.util.LinkedHashMap
import java.util.UUID

/**
 * Provisional dialing id на время набора, пока настоящего room token ещё нет.
 *
 * Чистая Kotlin-логика (без Android).
 */
object SozvTenantDialing {
    /** Префикс provisional id. */
    const val ID_PREFIX = "tenant-dialing-"

    // Заведомо нерезолвящийся адрес-заглушка.
    private const val PLACEHOLDER_BASE = "https://dialing.invalid"

    /**
     * Used for both roomToken and participantToken when they are blank.
     */
    private const val PLACEHOLDER_TOKEN = "dialing"

    /** Свежий provisional id ([ID_PREFIX] + UUID). */
    fun newId(): String = ID_PREFIX + UUID.randomUUID()

    /**
     * Null is never a dialing id.
     */
    fun isDialingId(id: String?): Boolean = id?.startsWith(ID_PREFIX) == true

    /**
     * Карта экрана для provisional id: пустые обязательные поля apiBaseUrl/roomToken/participantToken
     * заменяются плейсхолдерами; роль caller фиксируем.
     */
    fun displayMap(display: Map<String, Any?>?): Map<String, Any> {
        // Works on a copy without the null values; a null display is treated as empty.
        val map = LinkedHashMap<String, Any>()
        display?.forEach { (key, value) -> if (value != null) map[key] = value }
        for (key in listOf("apiBaseUrl", "roomToken", "participantToken")) {
            // Values are checked via toString, so whitespace-only values are replaced too.
            val value = map[key]?.toString()?.trim()
            if (value.isNullOrEmpty()) {
                map[key] = if (key == "apiBaseUrl") PLACEHOLDER_BASE else PLACEHOLDER_TOKEN
            }
        }
        // Always overwritten, even if display carried another role.
        map["role"] = "caller"
        return map
    }

    /**
     * Итог подтверждения на provisional id: CONNECT только если он всё ещё активен.
     */
    enum class Connect { CONNECT, CANCELLED }

    /**
     * A null requested id is always CANCELLED, even when no dialing id is active.
     */
    fun onConnect(activeDialingId: String?, requestedId: String?): Connect =
        if (requestedId != null && requestedId == activeDialingId) Connect.CONNECT else Connect.CANCELLED

    /** `end`/`reject` во время dialing отменяют provisional id. */
    fun cancelsDialing(action: String): Boolean = action == "end" || action == "reject"
}
