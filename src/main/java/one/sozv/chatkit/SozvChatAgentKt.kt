@file:JvmName("SozvChatAgentKt")

package one.sozv.chatkit

import org.json.JSONObject

/**
 * Чтение строкового поля из [JSONObject]: пустые и отсутствующие
 * значения — null.
 */
internal fun JSONObject.text(key: String): String? {
    // Without the isNull check, a JSON null would be read through optString as the text "null".
    // Numbers come back as text, for example 42 → "42".
    if (!has(key) || isNull(key)) return null
    return optString(key).trim().takeIf { it.isNotEmpty() }
}

/** Нормализация строки: trim, пустая строка → null. */
internal fun String?.clean(): String? = this?.trim()?.takeIf { it.isNotEmpty() }
