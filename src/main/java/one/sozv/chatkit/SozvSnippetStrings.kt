/*
 * Holds fixed UI strings for the snippet views in four tables (Russian, English, Spanish and
 * Georgian) keyed by the same names. t picks a table from the two-letter code that language
 * returns and looks the key up, falling back to the English table and then to the key itself.
 * language prefers the locale override when it has non-blank text, otherwise the device default
 * language, then lowercases it and keeps its first two characters.
 */
package one.sozv.chatkit

import java.util.Locale

/**
 * Строки snippet-компонентов (sheet «Детали», pinned-бар). Язык — из
 * [locale] или `Locale` (ru/es/ka), любой другой — английский.
 */
internal object SozvSnippetStrings {
    /**
     * Locale override: when null or blank, [Locale.getDefault] is used.
     */
    @JvmStatic
    var locale: String? = null

    /**
     * All four tables share the same 14 keys; a key added to only some of them falls back to
     * English text in the others.
     */
    private val RU: Map<String, String> = mapOf(
        "my_ride" to "Моя поездка",
        "order_no" to "заказ #",
        "confidential" to "Конфиденциально",
        "emergency" to "Экстренно? 112",
        "more_rides" to "Ещё поездок",
        "current_location" to "Текущее место",
        "back" to "Назад",
        "close" to "Закрыть",
        "details" to "Подробнее",
        "ride_map" to "Карта поездки",
        "map" to "Карта",
        "pinned" to "Закреплено",
        "call_driver" to "Позвонить водителю",
        "rating" to "рейтинг",
    )
    /**
     * English is both the table for unsupported languages and the fallback when a key is missing
     * elsewhere.
     */
    private val EN: Map<String, String> = mapOf(
        "my_ride" to "My ride",
        "order_no" to "order #",
        "confidential" to "Confidential",
        "emergency" to "Emergency? 112",
        "more_rides" to "More rides",
        "current_location" to "Current location",
        "back" to "Back",
        "close" to "Close",
        "details" to "Details",
        "ride_map" to "Ride map",
        "map" to "Map",
        "pinned" to "Pinned",
        "call_driver" to "Call the driver",
        "rating" to "rating",
    )
    private val ES: Map<String, String> = mapOf(
        "my_ride" to "Mi viaje",
        "order_no" to "pedido #",
        "confidential" to "Confidencial",
        "emergency" to "¿Emergencia? 112",
        "more_rides" to "Más viajes",
        "current_location" to "Ubicación actual",
        "back" to "Atrás",
        "close" to "Cerrar",
        "details" to "Detalles",
        "ride_map" to "Mapa del viaje",
        "map" to "Mapa",
        "pinned" to "Fijado",
        "call_driver" to "Llamar al conductor",
        "rating" to "valoración",
    )
    private val KA: Map<String, String> = mapOf(
        "my_ride" to "ჩემი მგზავრობა",
        "order_no" to "შეკვეთა #",
        "confidential" to "კონფიდენციალურია",
        "emergency" to "გადაუდებელი? 112",
        "more_rides" to "სხვა მგზავრობები",
        "current_location" to "მიმდინარე ადგილი",
        "back" to "უკან",
        "close" to "დახურვა",
        "details" to "დეტალები",
        "ride_map" to "მგზავრობის რუკა",
        "map" to "რუკა",
        "pinned" to "მიმაგრებულია",
        "call_driver" to "მძღოლთან დარეკვა",
        "rating" to "რეიტინგი",
    )

    /**
     * Any code other than "ru", "es" or "ka" selects the English table.
     */
    internal fun t(key: String): String {
        val lang = language()
        val table = when (lang) {
            "ru" -> RU
            "es" -> ES
            "ka" -> KA
            else -> EN
        }
        // A key found in no table comes back unchanged, so t("foo") returns "foo".
        return table[key] ?: EN[key] ?: key
    }

    /**
     * An override of " ES_mx " is trimmed, lowercased and cut to "es"; an override of only spaces
     * falls through to the device default.
     */
    internal fun language(): String =
        (locale?.trim()?.takeIf { it.isNotEmpty() } ?: Locale.getDefault().language)
            .lowercase(Locale.ROOT)
            .take(2)
}
