/*
 * Looks up user-facing call and notification-channel texts by key in one of four fixed language
 * tables, picked from a locale string. A missing key falls back to English and then to the key
 * itself, so t never returns null.
 */
package one.sozv.rn

object SozvRnStrings {
    fun t(key: String, locale: String?): String {
        // Only the first two letters count: "ru-RU" and "RU" both pick ru, while null, an empty
        // string or an unknown prefix such as "de" pick en.
        val table = when (locale?.lowercase()?.take(2)) {
            "ru" -> ru
            "ka" -> ka
            "es" -> es
            else -> en
        }
        // Example: a key absent from ru but present in en yields the English text, and a key
        // absent everywhere, say "foo", yields "foo".
        return table[key] ?: en[key] ?: key
    }

    /**
     * English is the fallback for every other table, so a key added only here still shows in
     * English for all locales.
     */
    private val en = mapOf(
        "channel_calls" to "Incoming calls",
        "channel_missed" to "Missed calls",
        "mic_denied_incoming" to "No microphone access — the call was declined. Allow the microphone in the app settings.",
        "call_declined" to "The call was declined.",
        "answer_failed" to "Couldn't answer the call.",
        "call_already_ended" to "The call has already ended.",
    )
    private val ru = mapOf(
        "channel_calls" to "Входящие звонки",
        "channel_missed" to "Пропущенные звонки",
        "mic_denied_incoming" to "Нет доступа к микрофону — звонок отклонён. Разрешите микрофон в настройках приложения.",
        "call_declined" to "Звонок отклонён.",
        "answer_failed" to "Не удалось ответить на звонок.",
        "call_already_ended" to "Звонок уже завершён.",
    )
    private val ka = mapOf(
        "channel_calls" to "შემომავალი ზარები",
        "channel_missed" to "გამოტოვებული ზარები",
        "mic_denied_incoming" to "მიკროფონზე წვდომა არ არის — ზარი უარყოფილია. დაუშვით მიკროფონი აპის პარამეტრებში.",
        "call_declined" to "ზარი უარყოფილია.",
        "answer_failed" to "ზარზე პასუხი ვერ მოხერხდა.",
        "call_already_ended" to "ზარი უკვე დასრულდა.",
    )
    private val es = mapOf(
        "channel_calls" to "Llamadas entrantes",
        "channel_missed" to "Llamadas perdidas",
        "mic_denied_incoming" to "Sin acceso al micrófono: la llamada fue rechazada. Permite el micrófono en los ajustes de la app.",
        "call_declined" to "La llamada fue rechazada.",
        "answer_failed" to "No se pudo responder la llamada.",
        "call_already_ended" to "La llamada ya terminó.",
    )
}
