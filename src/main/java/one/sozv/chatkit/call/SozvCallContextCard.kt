package one.sozv.chatkit.call

import org.json.JSONObject

/**
 * Optional rich context card: a vehicle, a short info note, or an https
 * image. `kind` decides the rendering: vehicle = plate, info = short note.
 */
data class SozvCallContextCard(
    val kind: String,
    val title: String,
    val plate: String? = null,
    /** Short note (info kind only). */
    val text: String? = null,
    /** https-only image URL, `null` when absent or not https. */
    val imageUrl: String? = null,
) {
    val isVehicle: Boolean
        get() = kind == KIND_VEHICLE

    /**
     * Kind and title are always written; optional fields appear only when set.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("kind", kind)
        put("title", title)
        plate?.let { put("plate", it) }
        text?.let { put("text", it) }
        imageUrl?.let { put("imageUrl", it) }
    }

    companion object {
        const val KIND_VEHICLE = "vehicle"
        const val KIND_INFO = "info"

        /**
         * Returns `null` when `title` is missing. `kind` is derived when
         * absent or unknown: a `plate` means vehicle, anything else info.
         * An imageUrl that is not https is dropped; short text is kept
         * only for the info kind.
         */
        fun fromJson(value: Any?): SozvCallContextCard? {
            // Only an already-parsed JSONObject is accepted here; a JSON string yields null.
            val obj = value as? JSONObject ?: return null
            val title = obj.text("title", 60) ?: return null
            val plate = obj.text("plate", 16)
            // Matching is case-sensitive, so "Vehicle" is treated as unknown and the kind is
            // inferred instead.
            val declaredKind = obj.text("kind", 16)
            val kind = when {
                declaredKind == KIND_VEHICLE -> KIND_VEHICLE
                declaredKind == KIND_INFO -> KIND_INFO
                // With no usable declared kind, a plate alone makes the card a vehicle.
                plate != null -> KIND_VEHICLE
                else -> KIND_INFO
            }
            return SozvCallContextCard(
                kind = kind,
                title = title,
                plate = plate?.takeIf { kind == KIND_VEHICLE },
                // Short text is kept for the info kind only.
                text = obj.text("text", 140)?.takeIf { kind == KIND_INFO },
                // https-only image rule.
                imageUrl = obj.text("imageUrl", 2048)?.takeIf { it.startsWith("https://") },
            )
        }
    }
}
