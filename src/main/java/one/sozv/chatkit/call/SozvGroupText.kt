/*
 * Builds short user-facing texts for group calls, such as participant counts, role names, avatar
 * initials and error messages. Each function that takes a locale picks Russian or English through
 * ru.
 */
package one.sozv.chatkit.call

import java.util.Locale

internal object SozvGroupText {

    /**
     * Russian messages keyed by error code; a code missing here gets the generic Russian message
     * in error.
     */
    private val ERRORS_RU = mapOf(
        "room_full" to "В разговоре уже 4 человека",
        "already_in_room" to "Уже в разговоре",
        "invite_forbidden" to "Нельзя пригласить",
        "invite_forbidden_no_order" to "Пригласить можно только по заказу",
        "invite_forbidden_not_in_order" to "Можно пригласить диспетчерскую и участников своего заказа",
        "invite_forbidden_order_mismatch" to "Это другой заказ",
        "organizer_only" to "Это может только организатор",
        "transfer_forbidden" to "Переводит только диспетчер",
        "transfer_pending" to "Перевод уже идёт",
        "transfer_not_answered" to "Ещё не ответил — соединить пока нельзя",
        "transfer_closed" to "Перевод уже закончился",
        "phone_not_supported" to "Звонок на номер — позже",
        "room_ended" to "Разговор уже закончился",
        "not_a_call" to "Это беседа, а не звонок",
        "use_mute" to "Себя — кнопкой «Микрофон»",
        "timeout" to "Сервер не ответил — попробуйте ещё раз",
    )

    fun ru(locale: String?): Boolean {
        // A null locale falls back to the device language; lowercasing with the root locale lets
        // "RU" match as well as "ru".
        val lang = (locale ?: Locale.getDefault().language ?: "ru")
            .lowercase(Locale.ROOT)
        return lang.startsWith("ru")
    }

    /**
     * First letters of up to two words split on spaces or newlines, uppercased: "anna maria lee"
     * gives "AM", and a blank name gives "?".
     */
    fun initials(name: String): String = name
        .split(' ', '\n')
        .filter { it.isNotBlank() }
        .take(2)
        .mapNotNull { it.firstOrNull()?.uppercaseChar() }
        .joinToString("")
        .ifEmpty { "?" }

    /** С русской плюрализацией. */
    fun people(n: Int, locale: String?): String {
        if (!ru(locale)) {
            // Only exactly 1 is singular, so 0 gives "0 participants".
            val word = if (n == 1) "participant" else "participants"
            return "$n $word"
        }
        // The form follows the last digits: 1 and 21 give участник; 2–4 and 22 give участника;
        // 11–14, 0, 5 and 25 give участников.
        val word = when {
            n % 10 == 1 && n % 100 != 11 -> "участник"
            n % 10 in 2..4 && (n % 100 !in 12..14) -> "участника"
            else -> "участников"
        }
        return "$n $word"
    }

    /** Для неизвестного вида — `null`. */
    fun kind(kind: String?, locale: String?): String? {
        val ru = ru(locale)
        return when (kind) {
            "person" -> if (ru) "клиент" else "client"
            "worker" -> if (ru) "водитель" else "driver"
            "desk" -> if (ru) "диспетчер" else "dispatcher"
            else -> null
        }
    }

    fun error(code: String?, locale: String?): String {
        if (ru(locale)) {
            // A null or unknown code gets the generic Russian sentence.
            return code?.let { ERRORS_RU[it] }
                ?: "Не получилось, попробуйте ещё раз"
        }
        // English has no table, so the raw code, or "error" when it is null, is shown inside one
        // generic sentence.
        return "Something went wrong (${code ?: "error"}), try again"
    }
}
