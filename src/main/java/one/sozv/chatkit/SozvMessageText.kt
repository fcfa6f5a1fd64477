package one.sozv.chatkit

import java.util.Locale
import kotlin.jvm.JvmStatic

import one.sozv.chatkit.call.NativeCallL10n

import org.json.JSONObject

/**
 * Resolve a message's translated display text for the current UI language.
 *
 * A message may carry `metadata.texts` — a `{ lang: string }` map of
 * per-language renderings (e.g. `{ "ru": "...", "en": "..." }`). The
 * variant matching the UI language is picked; the plain `content` is the
 * fallback when `metadata.texts` is absent or has no matching entry.
 *
 * UI language resolution order:
 *   1. the explicit [locale] argument,
 *   2. the in-app language from [NativeCallL10n],
 *   3. the device's default locale (or `en` when that is blank).
 */
object SozvMessageText {
    /**
     * Resolve the best display text for [content]/[metadata] in [locale]
     * (null -> the app's resolved UI language). Falls back to [content]
     * when there is no `metadata.texts` entry matching the language.
     */
    @JvmStatic
    fun resolve(content: String, metadata: Any?, locale: String?): String {
        val texts = texts(metadata)
        return pick(texts, locale) ?: content
    }

    /**
     * The `{ lang: text }` map from `metadata.texts`, or empty when
     * absent. Tolerates a metadata blob that arrives as a JSON object,
     * a map or a JSON string.
     */
    @JvmStatic
    fun texts(metadata: Any?): Map<String, String> {
        // A missing `texts` entry, or one that is not an object, yields an empty map.
        val map = jsonObject(metadata)?.opt("texts")?.let { jsonObject(it) } ?: return emptyMap()
        val result = LinkedHashMap<String, String>()
        for (key in map.keys()) {
            // Non-string values such as numbers or nested objects are skipped.
            val v = map.opt(key) as? String ?: continue
            result[key] = v
        }
        return result
    }

    /**
     * Pick the non-blank variant for a UI [locale], comparing normalized tags:
     *   1. exact tag     — `fr-FR` -> `fr-FR`
     *   2. base language — `fr-FR` -> `fr`
     */
    @JvmStatic
    fun pick(texts: Map<String, String>, locale: String?): String? {
        if (texts.isEmpty()) return null
        val byLang = LinkedHashMap<String, String>()
        // Blank variants are dropped here, so a blank match falls back to content.
        for ((key, value) in texts) if (value.isNotBlank()) byLang[key] = value
        val norm = LinkedHashMap<String, String>()
        // Keys that normalize alike, such as `en_US` and `en-us`, collide, and the later one wins.
        for ((key, value) in byLang) norm[normalize(key)] = value
        val uiLang = normalize(uiLanguage(locale))
        // UI `fr_FR` tries `fr-fr`, then `fr`. A `fr-ca` key is never reached from UI `fr`.
        return norm[uiLang] ?: norm[uiLang.substringBefore('-')]
    }

    @JvmStatic
    fun uiLanguage(locale: String?): String {
        (locale?.trim()?.takeIf { it.isNotEmpty() })?.let { return it }
        // An empty preferred locale counts as unset.
        NativeCallL10n.preferredLocale?.takeIf { it.isNotEmpty() }?.let { return it }
        return Locale.getDefault().toLanguageTag().ifBlank { "en" }
    }

    private fun normalize(value: String): String = value
        .trim()
        .lowercase(Locale.ROOT)
        .replace('_', '-')

    private fun jsonObject(value: Any?): JSONObject? = when (value) {
        is JSONObject -> value
        is Map<*, *> -> runCatching { JSONObject(value as Map<Any?, Any?>) }.getOrNull()
        is String -> value.trim().takeIf { it.startsWith("{") }?.let {
            runCatching { JSONObject(it) }.getOrNull()
        }
        else -> null
    }
}
