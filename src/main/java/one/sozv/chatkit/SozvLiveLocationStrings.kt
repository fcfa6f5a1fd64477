/*
 * Returns the live-location UI strings in Russian or English, looked up by key, with an optional
 * value put in for the "%s" placeholder. The eta and until helpers turn an arrival time in
 * seconds, or an expiry time, into phrases built from those templates.
 */
package one.sozv.chatkit

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object SozvLiveLocationStrings {
    fun text(locale: String?, key: String, value: Any? = null): String {
        // A null locale falls back to the device language. Only the first two letters are kept and
        // lowercased, so "RU", "ru-RU" and "ru_RU" all give "ru". Any other language uses the
        // English table.
        val lang = (locale ?: Locale.getDefault().language).take(2).lowercase(Locale.ROOT)
        // Fallback order: the chosen table, then the Russian table, then the raw key. An unknown
        // key is shown as it is instead of throwing.
        val template = (if (lang == "ru") ru else en)[key] ?: ru[key] ?: key
        // replace swaps every "%s" in the template. With a null value the template comes back
        // unchanged, placeholder included.
        return value?.let { template.replace("%s", it.toString()) } ?: template
    }

    private val ru = mapOf(
        "shared_location" to "%s поделился положением",
        "shared_route" to "%s поделился дорогой",
        "you_share_location" to "Вы делитесь положением",
        "you_share_route" to "Вы делитесь дорогой",
        "eta_minutes" to "будет через %s мин",
        "eta_arriving" to "уже подъезжает",
        "until_time" to "до %s",
        "until_stopped" to "до остановки",
        "stop" to "Остановить",
        "send_current" to "Отправить текущую геопозицию",
        "live_15m" to "Транслировать 15 минут",
        "live_1h" to "Транслировать 1 час",
        "live_until_stop" to "Транслировать до остановки",
        "live_route_to_peer" to "Дорога к собеседнику",
        "live_title" to "Геопозиция",
        "tab_send" to "Отправить место",
        "tab_live" to "Транслировать",
        "live_title_card" to "Транслировать положение",
        "live_hint" to "Собеседник увидит вас на карте в чате, пока трансляция идёт.",
        "live_15m_short" to "15 мин",
        "live_1h_short" to "1 час",
        "live_until_stop_short" to "До остановки",
        "you" to "Вы"
    )

    private val en = mapOf(
        "shared_location" to "%s is sharing location",
        "shared_route" to "%s is sharing the route",
        "you_share_location" to "You are sharing location",
        "you_share_route" to "You are sharing the route",
        "eta_minutes" to "arrives in %s min",
        "eta_arriving" to "arriving now",
        "until_time" to "until %s",
        "until_stopped" to "until stopped",
        "stop" to "Stop",
        "send_current" to "Send current location",
        "live_15m" to "Share live for 15 minutes",
        "live_1h" to "Share live for 1 hour",
        "live_until_stop" to "Share live until I stop",
        "live_route_to_peer" to "Route to the other person",
        "live_title" to "Location",
        "tab_send" to "Send place",
        "tab_live" to "Live location",
        "live_title_card" to "Share live location",
        "live_hint" to "The other person sees you on the chat map while sharing is on.",
        "live_15m_short" to "15 min",
        "live_1h_short" to "1 hour",
        "live_until_stop_short" to "Until stop",
        "you" to "You"
    )

    /**
     * Under a minute reads as "arriving". Otherwise the minutes are rounded up: 61 s gives
     * (61+59)/60 = 2 and 120 s gives 2.
     */
    fun eta(locale: String?, seconds: Int): String =
        if (seconds < 60) text(locale, "eta_arriving")
        else text(locale, "eta_minutes", ((seconds + 59) / 60).toString())

    /**
     * expiresAt is read as epoch milliseconds and formatted as HH:mm using the device's default
     * locale and time zone, not the locale argument. A null value means sharing runs until it is
     * stopped.
     */
    fun until(locale: String?, expiresAt: Long?): String =
        expiresAt?.let { text(locale, "until_time", SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(it))) }
            ?: text(locale, "until_stopped")
}
