/*
 * Models audio output routes; earpiece and speaker ids equal their kind keys, and device route ids
 * prefix the device id with the kind key.
 */
package one.sozv.chatkit.call

/** One selectable output route; `id` is the stable de-dupe key. */
data class SozvAudioRoute(
    val id: String,
    val kind: SozvAudioRouteKind,
    val name: String? = null,
) {
    val isExternal: Boolean get() = kind.isExternal

    companion object {
        @JvmField val EARPIECE = SozvAudioRoute("receiver", SozvAudioRouteKind.EARPIECE)
        @JvmField val SPEAKER = SozvAudioRoute("speaker", SozvAudioRouteKind.SPEAKER)

        /**
         * E.g. BLUETOOTH with device id 7 and a blank name gives id bluetooth:7 and a null name.
         */
        @JvmStatic
        fun device(kind: SozvAudioRouteKind, deviceId: String, name: String?): SozvAudioRoute =
            SozvAudioRoute("${kind.key}:$deviceId", kind, name?.trim()?.takeIf { it.isNotEmpty() })
    }
}
