/*
 * Lists the output route kinds with their lowercase wire keys; wired, Bluetooth and car kinds
 * count as external.
 */
package one.sozv.chatkit.call

/** Stable wire keys of the route kinds. */
enum class SozvAudioRouteKind(val key: String) {
    EARPIECE("receiver"),
    SPEAKER("speaker"),
    WIRED("wired"),
    BLUETOOTH("bluetooth"),
    CAR("car");

    val isExternal: Boolean get() = this == WIRED || this == BLUETOOTH || this == CAR

    companion object {
        @JvmStatic
        fun fromKey(value: String?): SozvAudioRouteKind? {
            val norm = value?.trim()?.lowercase() ?: return null
            // After trimming and lowercasing, "earpiece" is also accepted for EARPIECE besides its
            // key "receiver"; a null or unknown value gives null.
            if (norm == "earpiece") return EARPIECE
            return entries.firstOrNull { it.key == norm }
        }
    }
}
