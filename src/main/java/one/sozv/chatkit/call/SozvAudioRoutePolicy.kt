package one.sozv.chatkit.call

/**
 * Audio-route governance for the native call layer: built-ins (earpiece /
 * speaker) are one TOGGLE; EVERY external route (car, Bluetooth, wired) is a
 * PICKER entry. Pure — no platform APIs — so the whole ladder is
 * JVM-unit-testable.
 *
 * Invariants:
 * - a newly ARRIVED external device always wins ([afterDevicesChanged]);
 * - when the active route drops, fall back to [bestExternal]
 *   (car > BT > wired), else the call's built-in base route;
 * - without external routes the speaker button is a plain speaker ↔ earpiece
 *   toggle.
 */
object SozvAudioRoutePolicy {
    /** Action prefix for an in-call route change; the payload is a route id. */
    const val ACTION_PREFIX = "set-audio-route:"

    @JvmStatic
    fun action(route: SozvAudioRoute): String = ACTION_PREFIX + route.id

    @JvmStatic
    fun routeIdOf(action: String): String? {
        if (!action.startsWith(ACTION_PREFIX)) return null
        // A bare prefix or a whitespace-only payload yields null rather than an empty id.
        return action.removePrefix(ACTION_PREFIX).trim().takeIf { it.isNotEmpty() }
    }

    /** Map an action payload to a CONCRETE enumerated route, or null. */
    @JvmStatic
    fun resolve(routes: List<SozvAudioRoute>, requested: String): SozvAudioRoute? {
        val id = requested.trim()
        // Canonical case: the id came from an enumerated route.
        routes.firstOrNull { it.id == id }?.let { return it }
        // Kind-only payload like "external": map to the best live
        // external route — never invent an output that is not enumerated.
        if (id.equals("external", ignoreCase = true)) return bestExternal(routes)
        // A payload such as "kind:suffix" is matched by the key before the first ':'. It picks the
        // first enumerated route of that kind in list order, not a ranked one, and an unknown key
        // yields null.
        val kind = SozvAudioRouteKind.fromKey(id.substringBefore(':')) ?: return null
        return routes.firstOrNull { it.kind == kind }
    }

    /** Preference rank among externals: car > Bluetooth > wired. */
    private fun externalRank(kind: SozvAudioRouteKind): Int = when (kind) {
        SozvAudioRouteKind.CAR -> 0
        SozvAudioRouteKind.BLUETOOTH -> 1
        SozvAudioRouteKind.WIRED -> 2
        else -> 9
    }

    /** Stable display order: built-ins first, externals after (id-deduped). */
    @JvmStatic
    fun ordered(routes: List<SozvAudioRoute>): List<SozvAudioRoute> =
        routes.distinctBy { it.id }.sortedBy {
            when (it.kind) {
                SozvAudioRouteKind.EARPIECE -> 0
                SozvAudioRouteKind.SPEAKER -> 1
                else -> 2 + externalRank(it.kind)
            }
        }

    /**
     * Null when no external is enumerated. On equal rank, minByOrNull keeps the first in list
     * order.
     */
    @JvmStatic
    fun bestExternal(routes: List<SozvAudioRoute>): SozvAudioRoute? =
        routes.filter { it.isExternal }.minByOrNull { externalRank(it.kind) }

    /** The call's built-in base: the preferred kind, else any built-in. */
    @JvmStatic
    fun builtIn(routes: List<SozvAudioRoute>, preferred: SozvAudioRouteKind): SozvAudioRoute? =
        routes.firstOrNull { it.kind == preferred }
            ?: routes.firstOrNull {
                // Reached only when the preferred kind is absent, and takes whichever built-in
                // comes first.
                it.kind == SozvAudioRouteKind.SPEAKER || it.kind == SozvAudioRouteKind.EARPIECE
            }

    /** Initial route right after acceptance: prefer the best external, else base. */
    @JvmStatic
    fun initial(routes: List<SozvAudioRoute>, isVideo: Boolean): SozvAudioRoute? {
        // Video calls start on the speaker and voice calls on the earpiece, unless an external is
        // present.
        val base = if (isVideo) SozvAudioRouteKind.SPEAKER else SozvAudioRouteKind.EARPIECE
        return bestExternal(routes) ?: builtIn(routes, base)
    }

    /**
     * A device-availability change (an external connected/disconnected) → the
     * route that must apply, or null when the current route stays.
     *
     * A NEW external barges in (best of the arrivals wins). When the active
     * route disappears, fall back to [bestExternal] of the remaining devices,
     * else the call's built-in base.
     */
    @JvmStatic
    fun afterDevicesChanged(
        before: List<SozvAudioRoute>,
        after: List<SozvAudioRoute>,
        current: SozvAudioRoute?,
        base: SozvAudioRouteKind,
    ): SozvAudioRoute? {
        val beforeIds = before.map { it.id }.toSet()
        // Only routes whose id was absent from `before` count as arrivals, and the best of them
        // wins even while the current route is still enumerated. This check runs before the null
        // check on `current`, so an arrival applies even with no active route.
        bestExternal(after.filter { it.isExternal && it.id !in beforeIds })?.let { return it }
        val active = current ?: return null
        // While the active route is still enumerated, keep it.
        if (after.any { it.id == active.id }) return null
        // Reached only when the active route has vanished. A remaining external beats the built-in
        // base, and null results when neither is enumerated.
        return bestExternal(after) ?: builtIn(after, base)
    }

    /**
     * In-call UI tap (the speaker button). `needsChooser` → the caller opens
     * the picker instead (external routes are a choice, not a toggle).
     * Otherwise → a plain speaker ↔ earpiece toggle; [Tap.None] when the
     * wanted built-in is not currently enumerated.
     */
    sealed class Tap {
        data class Switch(val target: SozvAudioRoute) : Tap()
        object Choose : Tap()
        object None : Tap()
    }

    @JvmStatic
    fun onTap(state: SozvAudioRouteState?): Tap {
        if (state == null) return Tap.None
        if (state.needsChooser) return Tap.Choose
        // A null or non-speaker current route means the tap asks for the speaker.
        val wanted = if (state.current?.kind == SozvAudioRouteKind.SPEAKER) {
            SozvAudioRouteKind.EARPIECE
        } else {
            SozvAudioRouteKind.SPEAKER
        }
        val target = state.available.firstOrNull { it.kind == wanted } ?: return Tap.None
        // Skips re-applying a route that is already active.
        return if (target.id == state.current?.id) Tap.None else Tap.Switch(target)
    }

    /**
     * The route for a requested speaker state: the speaker when enabled,
     * otherwise the best external route, else the earpiece. Returns null when
     * no such route is enumerated (the state unchanged beats inventing a route).
     */
    @JvmStatic
    fun forSpeaker(routes: List<SozvAudioRoute>, enabled: Boolean): SozvAudioRoute? =
        if (enabled) routes.firstOrNull { it.kind == SozvAudioRouteKind.SPEAKER }
        else bestExternal(routes) ?: routes.firstOrNull { it.kind == SozvAudioRouteKind.EARPIECE }

    @JvmStatic
    fun label(route: SozvAudioRoute?, locale: String?): String {
        if (route == null) return NativeCallL10n.t("Audio", locale)
        return when (route.kind) {
            // The car label ignores `route.name` and is not localized.
            SozvAudioRouteKind.CAR -> "Android Auto"
            SozvAudioRouteKind.BLUETOOTH -> route.name ?: "Bluetooth"
            SozvAudioRouteKind.WIRED -> route.name ?: NativeCallL10n.t("Headphones", locale)
            SozvAudioRouteKind.EARPIECE -> NativeCallL10n.t("Phone", locale)
            SozvAudioRouteKind.SPEAKER -> NativeCallL10n.t("Speaker", locale)
        }
    }
}
