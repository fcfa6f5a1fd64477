/*
 * Describes a chat agent as an immutable value, built only through Builder and converted to and
 * from org.json objects. Builder setters normalize their input as they receive it: they trim
 * strings, turn blank ones into null and parse hex colours. build checks the id and copies the
 * collections. fromJson reads each field with the text helper and passes it back through the same
 * builder, so parsed agents follow the same rules as agents built in code. toJson writes only the
 * fields that are set, which keeps the output compact and readable by fromJson.
 */
package one.sozv.chatkit

import android.graphics.Color
import org.json.JSONArray
import org.json.JSONObject

/**
 * Описание ИИ-агента на стороне приложения-хоста.
 *
 * Пример:
 * ```
 * val agent = SozvChatAgent.builder("sales")
 *     .name("Консультант по продажам")
 *     .subtitle("Подбор решений и тарифы")
 *     .accentColor("#1677FF")
 *     .greeting("Здравствуйте! Чем помочь?")
 *         .addSuggestion("Подобрать тариф")
 *         .addSuggestion(SozvChatAgentSuggestion.builder("Передать оператору")
 *             .action(SozvChatAgentAction.handoff())
 *             .build())
 *     .build()
 * ```
 *
 * Сериализация в JSON: [toJson].
 *
 * Поля [avatarUrl] и [texts] тоже попадают в JSON, если заданы.
 * Их задают через [SozvChatAgent.builder].
 */
class SozvChatAgent private constructor(
    /** Стабильный идентификатор агента. */
    val id: String,
    /** Отображаемое имя. */
    val name: String?,
    /** Короткая подпись. */
    val subtitle: String?,
    /** Акцентный цвет. */
    val accentColor: Int?,
    /** Приветствие. */
    val greeting: String?,
    /** Подсказки. */
    val suggestions: List<SozvChatAgentSuggestion>,
    /** Показывать ли кнопку звонка. */
    val callEnabled: Boolean = false,
    /** URL аватара агента. */
    val avatarUrl: String? = null,
    /** Дополнительные строковые подписи по ключу. */
    val texts: Map<String, String> = emptyMap(),
) {
    /**
     * Строка из [texts] после trim; пустая строка эквивалентна
     * отсутствию значения.
     */
    fun hostText(key: String): String? =
        texts[key]?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Null fields, empty collections and a false callEnabled are omitted, not written as null,
     * empty or false values.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        name?.let { put("name", it) }
        subtitle?.let { put("subtitle", it) }
        // The mask drops the alpha byte and %06X zero-pads the result. For example, 0x80112233
        // becomes "#112233" and 0xFF0000FF becomes "#0000FF". When this is parsed back, the colour
        // comes out fully opaque.
        accentColor?.let { put("accentColor", String.format("#%06X", it and 0xFFFFFF)) }
        greeting?.let { put("greeting", it) }
        if (suggestions.isNotEmpty()) {
            put("suggestions", JSONArray(suggestions.map { it.toJson() }))
        }
        // fromJson reads a missing callEnabled as false through optBoolean's default, so leaving
        // it out is lossless.
        if (callEnabled) put("callEnabled", true)
        avatarUrl?.let { put("avatarUrl", it) }
        if (texts.isNotEmpty()) {
            // Entries are written in map order; build stores a LinkedHashMap, so insertion order
            // is kept.
            put("texts", JSONObject().apply { texts.forEach { (key, text) -> put(key, text) } })
        }
    }

    /**
     * The id is trimmed once, here, but is only validated in build, so a blank id fails late.
     */
    class Builder internal constructor(id: String) {
        private val id = id.trim()
        private var name: String? = null
        private var subtitle: String? = null
        private var accentColor: Int? = null
        private var greeting: String? = null
        private var avatarUrl: String? = null
        private var callEnabled = false
        private val suggestions = mutableListOf<SozvChatAgentSuggestion>()
        private val texts = mutableMapOf<String, String>()

        fun avatarUrl(value: String?) = apply { avatarUrl = value.clean() }

        /**
         * The key is trimmed, so " k " and "k" share one entry. A blank key is ignored. A null or
         * blank value removes any existing entry instead of storing an empty string.
         */
        fun text(key: String, value: String?) = apply {
            val normalized = key.trim()
            val text = value.clean()
            if (normalized.isEmpty()) return@apply
            if (text == null) texts.remove(normalized) else texts[normalized] = text
        }

        /**
         * Replaces the whole map. Each entry goes through text(), so blank keys and values are
         * dropped, and null just clears.
         */
        fun texts(value: Map<String, String>?) = apply {
            texts.clear()
            value?.forEach { (key, text) -> text(key, text) }
        }

        fun name(value: String?) = apply { name = value.clean() }
        fun subtitle(value: String?) = apply { subtitle = value.clean() }

        /** Акцентный цвет в формате Android ARGB. */
        fun accentColor(value: Int) = apply { accentColor = value }
        /** Цвет в hex-формате `#RRGGBB` (`#` можно опустить); неверное значение — null. */
        fun accentColor(value: String?) = apply { accentColor = parseColor(value) }

        fun greeting(value: String?) = apply { greeting = value.clean() }
        /**
         * The suggestion is appended as given; duplicates are kept.
         */
        fun addSuggestion(value: SozvChatAgentSuggestion) = apply { suggestions += value }
        /**
         * A blank title is skipped silently; otherwise a suggestion is added with no id and no
         * action.
         */
        fun addSuggestion(title: String) = apply {
            title.clean()?.let { suggestions += SozvChatAgentSuggestion.builder(it).build() }
        }
        /**
         * Replaces the list; passing null leaves it empty.
         */
        fun suggestions(value: List<SozvChatAgentSuggestion>?) = apply {
            suggestions.clear()
            if (value != null) suggestions += value
        }

        /** Показать кнопку голосового звонка. Выключено по умолчанию. */
        fun callEnabled(value: Boolean) = apply { callEnabled = value }

        /**
         * Throws IllegalArgumentException for a blank id. The copies mean that later builder calls
         * do not change an agent that was already built.
         */
        fun build(): SozvChatAgent {
            require(id.isNotEmpty()) { "SozvChatAgent: пустой id" }
            return SozvChatAgent(
                id = id,
                name = name,
                subtitle = subtitle,
                accentColor = accentColor,
                greeting = greeting,
                suggestions = suggestions.toList(),
                callEnabled = callEnabled,
                avatarUrl = avatarUrl,
                texts = LinkedHashMap(texts),
            )
        }
    }

    companion object {
        @JvmStatic
        fun builder(id: String) = Builder(id)

        /**
         * Returns null for null input or a missing or blank id, instead of throwing. Invalid
         * optional fields become null and are not errors.
         */
        @JvmStatic
        fun fromJson(json: JSONObject?): SozvChatAgent? {
            if (json == null) return null
            val id = json.text("id") ?: return null
            // Keys are taken as they are here; Builder.text later trims them and drops blank ones.
            // Values go through text(), so JSON null and blank strings are skipped.
            val texts = json.optJSONObject("texts")?.let { src ->
                val out = mutableMapOf<String, String>()
                src.names()?.let { names ->
                    for (i in 0 until names.length()) {
                        val key = names.optString(i)
                        src.text(key)?.let { out[key] = it }
                    }
                }
                out
            }
            return builder(id)
                .name(json.text("name"))
                .subtitle(json.text("subtitle"))
                .accentColor(json.text("accentColor"))
                .greeting(json.text("greeting"))
                .suggestions(SozvChatAgentSuggestion.listFromJson(json.optJSONArray("suggestions")))
                .callEnabled(json.optBoolean("callEnabled", false))
                .avatarUrl(json.text("avatarUrl"))
                .texts(texts)
                .build()
        }

        /**
         * A missing '#' is added, so "1677FF" becomes "#1677FF". An 8-digit value such as
         * "80FF0000" keeps its alpha. A colour name such as "red" becomes "#red"; Color.parseColor
         * rejects it, and the failure is turned into null.
         */
        internal fun parseColor(value: String?): Int? {
            val raw = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            val hex = if (raw.startsWith("#")) raw else "#$raw"
            return runCatching { Color.parseColor(hex) }.getOrNull()
        }
    }
}

/**
 * Чтение строкового поля из [JSONObject]: пустые и отсутствующие
 * значения — null.
 */
internal fun JSONObject.text(key: String): String? {
    // Without the isNull check, an explicit JSON null could come back from optString as a string.
    // Non-string values are stringified, so 42 becomes "42".
    if (!has(key) || isNull(key)) return null
    return optString(key).trim().takeIf { it.isNotEmpty() }
}

/** Нормализация строки: trim, пустая строка → null. */
internal fun String?.clean(): String? = this?.trim()?.takeIf { it.isNotEmpty() }
