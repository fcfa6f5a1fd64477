package one.sozv.chatkit.call

import java.util.Locale
import org.json.JSONObject

/**
 * Who-you-are-to-whom + what-it's-about for a call: a relationship, a
 * service label, a short sentence reason and an optional context card.
 */
data class SozvCallContext(
    /** Relationship id. */
    val role: String? = null,
    /** Relationship label. */
    val roleLabel: String? = null,
    /** Service label. */
    val service: String? = null,
    /** Short sentence reason. */
    val reason: String? = null,
    /** Optional rich context card. */
    val card: SozvCallContextCard? = null,
) {
    /** The "service · role label" caption, `null` when neither is known. */
    val caption: String?
        get() = listOfNotNull(service, roleLabel)
            .joinToString(" · ")
            .takeIf { it.isNotBlank() }

    /**
     * True only when every field is null; fromJson relies on this to return null rather than a
     * context with nothing in it.
     */
    val isEmpty: Boolean
        get() = role == null && roleLabel == null && service == null &&
            reason == null && card == null

    /**
     * Null fields are left out instead of written as JSON null, so output read back by fromJson
     * yields the same values, since absent and null keys are treated alike there.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        role?.let { put("role", it) }
        roleLabel?.let { put("roleLabel", it) }
        service?.let { put("service", it) }
        reason?.let { put("reason", it) }
        card?.let { put("card", it.toJson()) }
    }

    companion object {
        /**
         * Validating + bounding reader: accepts camelCase or snake_case,
         * drops malformed fields, collapses + trims + bounds every string.
         * Returns `null` when nothing usable remains. Accepts an
         * already-parsed [JSONObject] or a JSON object string.
         */
        fun fromJson(value: Any?): SozvCallContext? {
            // Any other type, or a string that fails to parse as a JSON object, yields null
            // instead of throwing.
            val obj = when (value) {
                is JSONObject -> value
                is String -> runCatching { JSONObject(value) }.getOrNull()
                else -> null
            } ?: return null
            // Limits apply after whitespace cleanup: role 32, role label and service 40, reason
            // 140 characters.
            val ctx = SozvCallContext(
                role = obj.text("role", 32),
                roleLabel = obj.text("roleLabel", 40),
                service = obj.text("service", 40),
                reason = obj.text("reason", 140),
                card = SozvCallContextCard.fromJson(obj.opt("card")),
            )
            return ctx.takeUnless { it.isEmpty }
        }
    }
}

/**
 * Reads a string stored under [camel] or its snake_case form, collapses
 * whitespace runs, trims and cuts it to [limit] characters. Returns `null`
 * when the value is missing, not a string, or empty after cleanup.
 */
internal fun JSONObject.text(camel: String, limit: Int): String? {
    // Each uppercase letter becomes an underscore plus its lowercase form, e.g. "roleLabel" gives
    // "role_label".
    val snake = Regex("[A-Z]").replace(camel) { "_" + it.value.lowercase(Locale.ROOT) }
    val raw = when {
        // The camelCase key wins when both are present; a JSON null counts as absent, so the
        // snake_case key is tried next.
        has(camel) && !isNull(camel) -> opt(camel)
        has(snake) && !isNull(snake) -> opt(snake)
        else -> null
    }
    // Numbers, booleans and nested values are dropped, not converted to text.
    val s = raw as? String ?: return null
    // Example: "  Hi\n\t there " becomes "Hi there", then is cut to at most limit characters.
    return Regex("\\s+").replace(s, " ").trim().take(limit).takeIf { it.isNotEmpty() }
}
