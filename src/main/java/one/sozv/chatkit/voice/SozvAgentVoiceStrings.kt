/*
 * Resolves voice-mode UI strings from a caller's locale tag. language() reduces the tag to a
 * two-letter lowercase code, table() picks the matching dictionary, and t() looks the key up
 * there, then in the English dictionary, then returns the key itself. After initialization nothing
 * changes: the four dictionaries are read-only maps built once, when the object is first used. The
 * English map serves both as the last fallback and as the source of the public key set.
 */
package one.sozv.chatkit.voice

import java.util.Locale

/**
 * Минимальный словарь UI-строк голосового режима ИИ-агента.
 *
 * Язык выбирается по двум первым буквам тега; строка для неизвестного языка или ключа откатывается к English.
 */
internal object SozvAgentVoiceStrings {

    /** Двухбуквенный код языка в нижнем регистре; пустой или отсутствующий тег → язык системы. */
    fun language(locale: String?): String {
        // Blank and whitespace-only tags count as missing, so "  " falls back to the system
        // language rather than yielding an empty code.
        val lang = locale?.trim()?.takeIf { it.isNotEmpty() } ?: Locale.getDefault().language
        // Keeps only the first two characters after lowercasing, so "RU-ru" becomes "ru" and
        // "es_MX" becomes "es"; a three-letter tag such as "rus" is also cut to "ru".
        return lang.lowercase(Locale.ROOT).take(2)
    }

    /** Строка из словаря с откатом на English; неизвестный ключ возвращается как есть. */
    fun t(locale: String?, key: String): String {
        // Normalizing here lets callers pass raw tags such as "ru-RU" or null instead of a
        // prepared code.
        val lang = language(locale)
        // Lookup order is the chosen table, then English, then the key itself. For an unsupported
        // language such as "de", table() already returns the English map, so an unknown key comes
        // back unchanged: t("de", "unknown") returns "unknown".
        return table(lang)[key] ?: EN[key] ?: key
    }

    /**
     * Exposes only the English dictionary's keys; a key that exists solely in another table would
     * still resolve through t() but is not listed here.
     */
    val keys: Set<String>
        get() = EN.keys

    /**
     * Matches exact lowercase codes, so callers outside t() must pass the output of language();
     * passing "RU" directly selects English.
     */
    internal fun table(language: String): Map<String, String> = when (language) {
        "ru" -> RU
        "es" -> ES
        "ka" -> KA
        else -> EN // прочие языки → English
    }

    /**
     * Russian dictionary; any key absent here is filled from EN by t().
     */
    private val RU: Map<String, String> = mapOf(
        "role" to "ИИ-агент",
        "w_opening" to "открываю", "w_listening" to "слушаю", "w_connecting" to "подключаюсь",
        "w_thinking" to "думаю", "w_speaking" to "говорит", "w_muted" to "микрофон выключен", "w_offline" to "нет связи",
        "listen_title" to "Слушаю",
        "listen_sub_ready" to "Говорите",
        "listen_sub_connecting" to "Говорите — помощник подключится по ходу",
        "hear_connecting" to "помощник подключается · вас слышно",
        "wait_second" to "секунду…",
        "think" to "Думаю",
        "muted_title" to "Микрофон выключен",
        "muted_sub" to "Помощник вас не слышит. Напишите или включите микрофон",
        "off_title" to "Нет связи с помощником",
        "off_sub" to "Пробую снова через 3 с · сказанное сохранено",
        "retry" to "Повторить",
        "write" to "Написать",
        "hints" to "Например",
        "ask" to "Спросить",
        "a11y_collapse" to "Свернуть",
        "a11y_car" to "В машину",
        "a11y_chat" to "Диалог",
        "a11y_mute" to "Выключить микрофон",
        "a11y_unmute" to "Включить микрофон",
        "a11y_end" to "Завершить",
        "a11y_send" to "Отправить",
        "a11y_expand" to "Развернуть голосовой режим",
        "voice_mode" to "Голосовой режим",
        "you" to "Вы"
    )

    /**
     * English dictionary, the last table consulted before t() returns the raw key, and the one
     * that keys reports.
     */
    private val EN: Map<String, String> = mapOf(
        "role" to "AI agent",
        "w_opening" to "opening", "w_listening" to "listening", "w_connecting" to "connecting",
        "w_thinking" to "thinking", "w_speaking" to "speaking", "w_muted" to "mic off", "w_offline" to "no connection",
        "listen_title" to "Listening",
        "listen_sub_ready" to "Go ahead",
        "listen_sub_connecting" to "Go ahead — the assistant will join as you speak",
        "hear_connecting" to "assistant is connecting · you are heard",
        "wait_second" to "one moment…",
        "think" to "Thinking",
        "muted_title" to "Microphone is off",
        "muted_sub" to "The assistant can't hear you. Type or turn the microphone on",
        "off_title" to "No connection to the assistant",
        "off_sub" to "Retrying in 3 s · what you said is saved",
        "retry" to "Retry",
        "write" to "Write",
        "hints" to "For example",
        "ask" to "Ask",
        "a11y_collapse" to "Minimize",
        "a11y_car" to "To the car",
        "a11y_chat" to "Chat",
        "a11y_mute" to "Turn microphone off",
        "a11y_unmute" to "Turn microphone on",
        "a11y_end" to "End",
        "a11y_send" to "Send",
        "a11y_expand" to "Expand voice mode",
        "voice_mode" to "Voice mode",
        "you" to "You"
    )

    /**
     * Spanish dictionary, selected for tags whose first two letters are "es".
     */
    private val ES: Map<String, String> = mapOf(
        "role" to "Agente de IA",
        "w_opening" to "abriendo", "w_listening" to "escuchando", "w_connecting" to "conectando",
        "w_thinking" to "pensando", "w_speaking" to "hablando", "w_muted" to "micrófono apagado", "w_offline" to "sin conexión",
        "listen_title" to "Le escucho",
        "listen_sub_ready" to "Hable",
        "listen_sub_connecting" to "Hable: el asistente se conectará mientras habla",
        "hear_connecting" to "el asistente se está conectando · se le oye",
        "wait_second" to "un momento…",
        "think" to "Pensando",
        "muted_title" to "Micrófono apagado",
        "muted_sub" to "El asistente no le oye. Escriba o encienda el micrófono",
        "off_title" to "Sin conexión con el asistente",
        "off_sub" to "Reintento en 3 s · lo que dijo se guarda",
        "retry" to "Reintentar",
        "write" to "Escribir",
        "hints" to "Por ejemplo",
        "ask" to "Preguntar",
        "a11y_collapse" to "Minimizar",
        "a11y_car" to "Al coche",
        "a11y_chat" to "Chat",
        "a11y_mute" to "Apagar el micrófono",
        "a11y_unmute" to "Encender el micrófono",
        "a11y_end" to "Terminar",
        "a11y_send" to "Enviar",
        "a11y_expand" to "Abrir el modo de voz",
        "voice_mode" to "Modo de voz",
        "you" to "Usted"
    )

    /**
     * Georgian dictionary, selected for tags whose first two letters are "ka".
     */
    private val KA: Map<String, String> = mapOf(
        "role" to "AI აგენტი",
        "w_opening" to "იხსნება", "w_listening" to "გისმენთ", "w_connecting" to "ვუკავშირდები",
        "w_thinking" to "ვფიქრობ", "w_speaking" to "საუბრობს", "w_muted" to "მიკროფონი გამორთულია", "w_offline" to "კავშირი არ არის",
        "listen_title" to "გისმენთ",
        "listen_sub_ready" to "ილაპარაკეთ",
        "listen_sub_connecting" to "ილაპარაკეთ — ასისტენტი საუბრისას შემოგიერთდებათ",
        "hear_connecting" to "ასისტენტი უერთდება · გესმით",
        "wait_second" to "ერთი წამით…",
        "think" to "ვფიქრობ",
        "muted_title" to "მიკროფონი გამორთულია",
        "muted_sub" to "ასისტენტს არ ესმის. დაწერეთ ან ჩართეთ მიკროფონი",
        "off_title" to "ასისტენტთან კავშირი არ არის",
        "off_sub" to "ხელახლა ვცდი 3 წამში · ნათქვამი შენახულია",
        "retry" to "გამეორება",
        "write" to "მიწერა",
        "hints" to "მაგალითად",
        "ask" to "კითხვა",
        "a11y_collapse" to "ჩაკეცვა",
        "a11y_car" to "მანქანაში",
        "a11y_chat" to "ჩატი",
        "a11y_mute" to "მიკროფონის გამორთვა",
        "a11y_unmute" to "მიკროფონის ჩართვა",
        "a11y_end" to "დასრულება",
        "a11y_send" to "გაგზავნა",
        "a11y_expand" to "ხმოვანი რეჟიმის გაშლა",
        "voice_mode" to "ხმოვანი რეჟიმი",
        "you" to "თქვენ"
    )
}
