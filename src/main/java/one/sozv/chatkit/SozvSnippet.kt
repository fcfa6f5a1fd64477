package one.sozv.chatkit

import org.json.JSONArray
import org.json.JSONObject

/**
 * A structured card the agent attaches to a message (ride, order, route, status...), drawn by
 * [SozvSnippetView], [SozvSnippetPinnedBar] and [SozvSnippetDetailSheet].
 *
 * Every field is plain data (only [Action.payload] holds JSON), so two snippets with the same
 * content are equal.
 */
data class SozvSnippet(
    /** Stable id set by the agent; empty when it sent none. */
    val id: String,
    val type: Type,
    val title: String,
    /** Line under the title (`subtitle`). */
    val displaySubtitle: String?,
    val status: Status?,
    val time: String?,
    val orderNumber: String?,
    val source: Source?,
    val map: MapPoint?,
    val route: Route?,
    val actions: List<Action>,
) {
    /** Snippet kinds; a type this SDK does not know reads as [OTHER]. */
    enum class Type { RIDE, ORDER, ROUTE, STATUS, OTHER }

    enum class Tone { OK, WARN, BAD, MUTED }

    enum class Style { PRIMARY, SECONDARY, DANGER }

    data class Status(val text: String, val tone: Tone)

    data class Source(val label: String?)

    /** The point the map centres on, with its largest zoom. */
    data class MapPoint(val lat: Double, val lon: Double, val zoom: Int = SozvSnippetMaps.DEFAULT_ZOOM)

    data class Point(val lat: Double?, val lon: Double?, val label: String?) {
        val hasCoordinates: Boolean get() = lat != null && lon != null
    }

    /** [path] holds (lat, lon) pairs. */
    data class Route(val from: Point?, val to: Point?, val path: List<Pair<Double, Double>>?, val eta: String?)

    data class Action(
        val id: String,
        val title: String,
        val style: Style,
        /** Sent back with the action, e.g. `{"send_text": ...}` for a quick reply. */
        val payload: JSONObject?,
        /** Icon name, see [SozvSnippetView.snippetIconRes]. */
        val icon: String?,
    )

    companion object {
        /**
         * Reads a snippet object: `{id, type, title, subtitle, status: {text, tone}, time,
         * orderNumber, source: {label}, map: {lat, lon, zoom}, route: {from, to, path, eta},
         * actions: [{id, title, style, icon, payload}]}`. Null when it is not an object with a title.
         */
        @JvmStatic
        fun parse(json: JSONObject): SozvSnippet? {
            val title = json.text("title") ?: return null
            val type = json.text("type")?.uppercase()
            return SozvSnippet(
                id = json.text("id").orEmpty(),
                type = Type.values().firstOrNull { it.name == type } ?: Type.OTHER,
                title = title,
                displaySubtitle = json.text("subtitle"),
                status = status(json.opt("status")),
                time = json.text("time"),
                orderNumber = json.text("orderNumber") ?: json.text("order_number"),
                source = when (val s = json.opt("source")) {
                    is JSONObject -> Source(s.text("label"))
                    is String -> s.clean()?.let { Source(it) }
                    else -> null
                },
                map = json.optJSONObject("map")?.let { m ->
                    val at = point(m) ?: return@let null
                    MapPoint(at.lat!!, at.lon!!, m.optInt("zoom", SozvSnippetMaps.DEFAULT_ZOOM))
                },
                route = json.optJSONObject("route")?.let { r ->
                    Route(
                        from = r.optJSONObject("from")?.let { Point(it.number("lat"), it.number("lon"), it.text("label")) },
                        to = r.optJSONObject("to")?.let { Point(it.number("lat"), it.number("lon"), it.text("label")) },
                        path = r.optJSONArray("path")?.let { a -> (0 until a.length()).mapNotNull { pair(a.opt(it)) } },
                        eta = r.text("eta"),
                    )
                },
                actions = json.optJSONArray("actions")?.let { a ->
                    (0 until a.length()).mapNotNull { i -> action(a.optJSONObject(i)) }
                }.orEmpty(),
            )
        }

        /** The snippet of a message's metadata, whose `snippet` is an object or a JSON string. */
        @JvmStatic
        fun fromMessageMetadata(metadata: JSONObject): SozvSnippet? {
            val json = when (val raw = metadata.opt("snippet")) {
                is JSONObject -> raw
                is String -> runCatching { JSONObject(raw) }.getOrNull()
                else -> null
            }
            return json?.let { parse(it) }
        }

        private fun status(value: Any?): Status? = when (value) {
            is JSONObject -> value.text("text")?.let { text ->
                val tone = value.text("tone")?.uppercase()
                Status(text, Tone.values().firstOrNull { it.name == tone } ?: Tone.MUTED)
            }
            is String -> value.clean()?.let { Status(it, Tone.MUTED) }
            else -> null
        }

        /** An action needs an id and a title; others are skipped. */
        private fun action(json: JSONObject?): Action? {
            json ?: return null
            val id = json.text("id") ?: return null
            val title = json.text("title") ?: return null
            val style = json.text("style")?.uppercase()
            return Action(
                id = id,
                title = title,
                style = Style.values().firstOrNull { it.name == style } ?: Style.SECONDARY,
                payload = json.optJSONObject("payload"),
                icon = json.text("icon"),
            )
        }

        private fun point(json: JSONObject): Point? {
            val lat = json.number("lat") ?: return null
            val lon = json.number("lon") ?: return null
            return Point(lat, lon, json.text("label"))
        }

        /** A path point as `[lat, lon]` or `{lat, lon}`. */
        private fun pair(value: Any?): Pair<Double, Double>? = when (value) {
            is JSONArray -> value.optDouble(0).takeUnless { it.isNaN() }?.let { lat ->
                value.optDouble(1).takeUnless { it.isNaN() }?.let { lon -> lat to lon }
            }
            is JSONObject -> point(value)?.let { it.lat!! to it.lon!! }
            else -> null
        }

        private fun JSONObject.number(key: String): Double? = optDouble(key).takeUnless { it.isNaN() }
    }
}
