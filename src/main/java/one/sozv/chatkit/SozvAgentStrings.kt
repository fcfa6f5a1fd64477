/*
 * Translates chat-channel UI keys, such as dictation, agent-call, composer, call-strip and
 * chat-screen labels, into user-facing text held in four immutable in-memory maps: English,
 * Russian, Spanish and Georgian. Callers use t() with an optional locale string and a key. t()
 * first calls language() to reduce the locale to a lowercase two-letter code, which may come from
 * the device default, then picks one table by that code. The lookup falls back from the chosen
 * table to English and then to the key itself. The maps are built once when the object is first
 * used and are only read afterwards, so calls need no particular order and share no changing
 * state.
 */
package one.sozv.chatkit

import java.util.Locale

/**
 * UI-строки канала чата в локали пользователя (`locale`), при её отсутствии — в языке устройства.
 *
 * Ключ, которого нет ни в локали, ни в EN, возвращается как есть.
 */
internal object SozvAgentStrings {

    /** Двухбуквенный код языка; пустая или отсутствующая локаль — язык устройства. */
    fun language(locale: String?): String {
        // Trimming before the emptiness check makes a whitespace-only locale count as missing, so
        // " " falls back to the device's default language, just as null and "" do. A non-blank
        // value is kept as written, with only the surrounding spaces removed, so a full tag like
        // "ru-RU" or "es_419" reaches the next line unchanged and is reduced there.
        val raw = locale?.trim()?.takeIf { it.isNotEmpty() } ?: Locale.getDefault().language
        // Lowercasing with Locale.ROOT keeps the result the same whatever the device locale is,
        // because locale-sensitive case rules could otherwise change the letters that get
        // compared. take(2) keeps only the first two characters without parsing the tag. "RU-ru"
        // becomes "ru" and "es_419" becomes "es". A three-letter code such as "spa" becomes "sp",
        // which matches no table in t() and ends up in English. A one-letter input stays one
        // letter and also falls to English.
        return raw.lowercase(Locale.ROOT).take(2)
    }

    /**
     * Returns display text for a key and never returns null. The locale is resolved again on every
     * call through language(), so a caller can pass a different locale for each string without any
     * setup. The returned string is always one of three things: the entry from the selected table,
     * the English entry, or the key itself.
     */
    fun t(locale: String?, key: String): String {
        // Only the exact codes "ru", "es" and "ka" select a non-English table. Every other result
        // of language() uses the English map, whether it is "en", another language such as "de",
        // or a truncated code like "sp". For example, t("de-DE", "chat_send") gives "Send".
        // Supporting a new language means adding both a map and a branch here, because a map
        // without a branch is never selected.
        val table = when (language(locale)) {
            "ru" -> RU
            "es" -> ES
            "ka" -> KA
            else -> EN
        }
        // The lookup has two fallback steps. A key missing from the chosen table is looked up in
        // English, and a key missing from English as well is returned unchanged. For example,
        // t("ka", "chat_send") gives "გაგზავნა", while t("ka", "unknown_key") gives "unknown_key".
        // When the selected table is already English, the second lookup repeats the first and
        // returns the same result. Because the key is the last fallback, a mistyped or new key
        // appears on screen as its raw identifier rather than causing an exception or blank text.
        return table[key] ?: EN[key] ?: key
    }

    // ------------------------------------------------------------------
    // Английский — запасная локаль.
    // ------------------------------------------------------------------

    private val EN = mapOf(
        // голос: диктовка
        "dict_title" to "Dictation",
        "dict_listening" to "Listening…",
        "dict_paused" to "Paused",
        "dict_waiting" to "Waiting for the microphone…",
        "dict_pause" to "Pause",
        "dict_resume" to "Resume",
        "dict_done" to "Done",
        "dict_close" to "Close",
        "dict_placeholder" to "Start talking — the text appears here",
        "dict_hint" to "Tap a word to fix it",
        "dict_hint_edit" to "Fix the word. Leave it empty to remove it",
        "dict_fix_save" to "Save",
        "dict_fix_delete" to "Delete",
        "dict_denied" to "No microphone access. Allow it in Settings.",
        "dict_settings" to "Settings",
        "dict_unavailable" to "Speech recognition is not available on this device",
        "dict_language" to
            "The phone can't recognize speech in this language. Add it in Google voice typing settings.",
        "dict_service" to "The speech recognition service isn't responding. Try again.",
        "dict_network" to "No network for speech recognition. Check the connection and try again.",
        "dict_audio" to "The microphone is used by another app. Close it and try again.",
        "dict_failed" to "Couldn't recognize speech. Try again.",
        "dict_busy_call" to "Dictation isn't available during a call",

        // голос: звонок агенту
        "call_status_connecting" to "connecting",
        "call_status_listening" to "listening",
        "call_status_speaking" to "speaking",
        "call_you" to "You",
        "call_agent_fallback" to "Agent",
        "call_refused" to "The agent can't take calls right now. Write in the chat",
        "call_refused_human" to "The conversation is with a specialist now — they will reply in the chat",
        "call_refused_busy" to "A call with the agent is already on another device",
        "call_transcript_empty" to "Start talking — the lines appear here",

        // голос: расшифровка звонка
        "call_transcript_card_title" to "Transcript · saved to the chat",
        "call_agent_status" to "AI agent",
        "call_transcript_title" to "Transcript",
        "call_transcript_to_chat" to "goes to the chat",

        // кнопки композера
        "qb_placeholder_large" to "Ask anything…",
        "qb_placeholder_regular" to "Message…",
        "qb_mic" to "Dictate a message",
        "qb_call" to "Call the agent",

        // голос: полоса звонка
        "strip_transcript" to "Transcript goes to the chat",
        "strip_open_dialog" to "→ chat",
        "strip_expand" to "Expand call",

        // маркер голосового сообщения
        "via_voice" to "by voice",

        // экран чата
        "chat_today" to "Today",
        "chat_yesterday" to "Yesterday",
        "chat_placeholder" to "Message",
        "chat_send" to "Send",
        "chat_not_sent" to "Not sent",
        "chat_previous" to "Previous chat",
        "chat_closed" to "This chat is closed",
        "chat_rate" to "Rate",
        "chat_rate_comment" to "Comment (optional)",
        "chat_rated" to "Thanks for your rating",
        "chat_complain" to "Complain",
        "chat_complain_hint" to "What went wrong?",
        "chat_complained" to "Complaint sent",
        "chat_new" to "New chat",
    )

    // ------------------------------------------------------------------
    // Русский.
    // ------------------------------------------------------------------

    private val RU = mapOf(
        "dict_title" to "Диктовка",
        "dict_listening" to "Слушаю…",
        "dict_paused" to "Пауза",
        "dict_waiting" to "Ждём микрофон…",
        "dict_pause" to "Пауза",
        "dict_resume" to "Продолжить",
        "dict_done" to "Готово",
        "dict_close" to "Закрыть",
        "dict_placeholder" to "Говорите — текст появится здесь",
        "dict_hint" to "Коснитесь слова, чтобы исправить",
        "dict_hint_edit" to "Исправьте слово. Пустое поле — убрать слово",
        "dict_fix_save" to "Сохранить",
        "dict_fix_delete" to "Удалить",
        "dict_denied" to "Нет доступа к микрофону. Разрешите его в настройках.",
        "dict_settings" to "Настройки",
        "dict_unavailable" to "Распознавание речи недоступно на этом устройстве",
        "dict_language" to
            "Телефон не распознаёт речь на этом языке. Добавьте язык в настройках голосового ввода Google.",
        "dict_service" to "Служба распознавания речи не отвечает. Попробуйте ещё раз.",
        "dict_network" to
            "Нет сети для распознавания речи. Проверьте подключение и попробуйте ещё раз.",
        "dict_audio" to "Микрофон занят другим приложением. Закройте его и попробуйте ещё раз.",
        "dict_failed" to "Не удалось распознать речь. Попробуйте ещё раз.",
        "dict_busy_call" to "Во время звонка диктовка недоступна",

        "call_status_connecting" to "соединяем",
        "call_status_listening" to "слушает",
        "call_status_speaking" to "говорит",
        "call_you" to "Вы",
        "call_agent_fallback" to "Агент",
        "call_refused" to "Агент сейчас не может ответить на звонок. Напишите в чат",
        "call_refused_human" to "Беседа передана специалисту — он ответит в чате",
        "call_refused_busy" to "Звонок агенту уже идёт на другом устройстве",
        "call_transcript_empty" to "Говорите — реплики появятся здесь",

        "call_transcript_card_title" to "Расшифровка · сохранится в диалоге",
        "call_agent_status" to "ИИ-агент",
        "call_transcript_title" to "Расшифровка",
        "call_transcript_to_chat" to "идёт в чат",

        "qb_placeholder_large" to "Спросите что угодно…",
        "qb_placeholder_regular" to "Написать…",
        "qb_mic" to "Надиктовать сообщение",
        "qb_call" to "Позвонить агенту",

        "strip_transcript" to "Расшифровка идёт в чат",
        "strip_open_dialog" to "→ диалог",
        "strip_expand" to "Развернуть звонок",

        "via_voice" to "голосом",

        // экран чата
        "chat_today" to "Сегодня",
        "chat_yesterday" to "Вчера",
        "chat_placeholder" to "Сообщение",
        "chat_send" to "Отправить",
        "chat_not_sent" to "Не отправлено",
        "chat_previous" to "Предыдущий чат",
        "chat_closed" to "Чат закрыт",
        "chat_rate" to "Оценить",
        "chat_rate_comment" to "Комментарий (необязательно)",
        "chat_rated" to "Спасибо за оценку",
        "chat_complain" to "Пожаловаться",
        "chat_complain_hint" to "Что пошло не так?",
        "chat_complained" to "Жалоба отправлена",
        "chat_new" to "Новый чат",
    )

    // ------------------------------------------------------------------
    // Испанский.
    // ------------------------------------------------------------------

    private val ES = mapOf(
        "dict_title" to "Dictado",
        "dict_listening" to "Escuchando…",
        "dict_paused" to "En pausa",
        "dict_waiting" to "Esperando el micrófono…",
        "dict_pause" to "Pausa",
        "dict_resume" to "Continuar",
        "dict_done" to "Listo",
        "dict_close" to "Cerrar",
        "dict_placeholder" to "Hable: el texto aparecerá aquí",
        "dict_hint" to "Toque una palabra para corregirla",
        "dict_hint_edit" to "Corrija la palabra. Déjela vacía para quitarla",
        "dict_fix_save" to "Guardar",
        "dict_fix_delete" to "Eliminar",
        "dict_denied" to "Sin acceso al micrófono. Permítalo en Ajustes.",
        "dict_settings" to "Ajustes",
        "dict_unavailable" to "El reconocimiento de voz no está disponible en este dispositivo",
        "dict_language" to
            "El teléfono no reconoce la voz en este idioma. Añádalo en los ajustes de escritura por voz de Google.",
        "dict_service" to "El servicio de reconocimiento de voz no responde. Inténtelo de nuevo.",
        "dict_network" to
            "No hay red para el reconocimiento de voz. Compruebe la conexión e inténtelo de nuevo.",
        "dict_audio" to
            "Otra aplicación está usando el micrófono. Ciérrela e inténtelo de nuevo.",
        "dict_failed" to "No se pudo reconocer la voz. Inténtelo de nuevo.",
        "dict_busy_call" to "El dictado no está disponible durante una llamada",

        "call_status_connecting" to "conectando",
        "call_status_listening" to "escucha",
        "call_status_speaking" to "habla",
        "call_you" to "Usted",
        "call_agent_fallback" to "Agente",
        "call_refused" to "El agente no puede atender llamadas ahora. Escriba en el chat",
        "call_refused_human" to "La conversación la lleva un especialista: responderá en el chat",
        "call_refused_busy" to "Ya hay una llamada con el agente en otro dispositivo",
        "call_transcript_empty" to "Hable: las frases aparecerán aquí",

        "call_transcript_card_title" to "Transcripción · se guardará en el chat",
        "call_agent_status" to "Agente de IA",
        "call_transcript_title" to "Transcripción",
        "call_transcript_to_chat" to "va al chat",

        "qb_placeholder_large" to "Pregunte lo que quiera…",
        "qb_placeholder_regular" to "Escribir…",
        "qb_mic" to "Dictar un mensaje",
        "qb_call" to "Llamar al agente",

        "strip_transcript" to "La transcripción va al chat",
        "strip_open_dialog" to "→ chat",
        "strip_expand" to "Ampliar llamada",

        "via_voice" to "por voz",

        // экран чата
        "chat_today" to "Hoy",
        "chat_yesterday" to "Ayer",
        "chat_placeholder" to "Mensaje",
        "chat_send" to "Enviar",
        "chat_not_sent" to "No enviado",
        "chat_previous" to "Chat anterior",
        "chat_closed" to "Este chat está cerrado",
        "chat_rate" to "Valorar",
        "chat_rate_comment" to "Comentario (opcional)",
        "chat_rated" to "Gracias por tu valoración",
        "chat_complain" to "Reclamar",
        "chat_complain_hint" to "¿Qué salió mal?",
        "chat_complained" to "Reclamación enviada",
        "chat_new" to "Nuevo chat",
    )

    // ------------------------------------------------------------------
    // Грузинский.
    // ------------------------------------------------------------------

    private val KA = mapOf(
        "dict_title" to "კარნახი",
        "dict_listening" to "გისმენთ…",
        "dict_paused" to "პაუზა",
        "dict_waiting" to "ველოდებით მიკროფონს…",
        "dict_pause" to "პაუზა",
        "dict_resume" to "გაგრძელება",
        "dict_done" to "მზადაა",
        "dict_close" to "დახურვა",
        "dict_placeholder" to "ისაუბრეთ — ტექსტი აქ გამოჩნდება",
        "dict_hint" to "შეეხეთ სიტყვას შესასწორებლად",
        "dict_hint_edit" to "გაასწორეთ სიტყვა. ცარიელი ველი — სიტყვის წაშლა",
        "dict_fix_save" to "შენახვა",
        "dict_fix_delete" to "წაშლა",
        "dict_denied" to "მიკროფონზე წვდომა არ არის. დაუშვით პარამეტრებში.",
        "dict_settings" to "პარამეტრები",
        "dict_unavailable" to "მეტყველების ამოცნობა ამ მოწყობილობაზე მიუწვდომელია",
        "dict_language" to
            "ტელეფონი ამ ენაზე მეტყველებას ვერ ცნობს. დაამატეთ ენა Google-ის ხმოვანი აკრეფის პარამეტრებში.",
        "dict_service" to "მეტყველების ამოცნობის სერვისი არ პასუხობს. სცადეთ ხელახლა.",
        "dict_network" to
            "მეტყველების ამოცნობისთვის ქსელი არ არის. შეამოწმეთ კავშირი და სცადეთ ხელახლა.",
        "dict_audio" to
            "მიკროფონს სხვა აპი იყენებს. დახურეთ და სცადეთ ხელახლა.",
        "dict_failed" to "მეტყველების ამოცნობა ვერ მოხერხდა. სცადეთ ხელახლა.",
        "dict_busy_call" to "ზარის დროს კარნახი მიუწვდომელია",

        "call_status_connecting" to "უკავშირდება",
        "call_status_listening" to "გისმენთ",
        "call_status_speaking" to "საუბრობს",
        "call_you" to "თქვენ",
        "call_agent_fallback" to "აგენტი",
        "call_refused" to "აგენტს ახლა ზარზე პასუხი არ შეუძლია. მიწერეთ ჩატში",
        "call_refused_human" to "საუბარი სპეციალისტს გადაეცა — ის ჩატში გიპასუხებთ",
        "call_refused_busy" to "აგენტთან ზარი უკვე მიმდინარეობს სხვა მოწყობილობაზე",
        "call_transcript_empty" to "ისაუბრეთ — ფრაზები აქ გამოჩნდება",

        "call_transcript_card_title" to "ტრანსკრიფცია · შეინახება დიალოგში",
        "call_agent_status" to "AI აგენტი",
        "call_transcript_title" to "ტრანსკრიფცია",
        "call_transcript_to_chat" to "მიდის ჩატში",

        "qb_placeholder_large" to "იკითხეთ ნებისმიერი რამ…",
        "qb_placeholder_regular" to "დაწერეთ…",
        "qb_mic" to "შეტყობინების კარნახი",
        "qb_call" to "აგენტთან დარეკვა",

        "strip_transcript" to "ტრანსკრიფცია მიდის ჩატში",
        "strip_open_dialog" to "→ დიალოგი",
        "strip_expand" to "ზარის გაშლა",

        "via_voice" to "ხმით",

        // экран чата
        "chat_today" to "დღეს",
        "chat_yesterday" to "გუშინ",
        "chat_placeholder" to "შეტყობინება",
        "chat_send" to "გაგზავნა",
        "chat_not_sent" to "არ გაიგზავნა",
        "chat_previous" to "წინა ჩატი",
        "chat_closed" to "ჩატი დახურულია",
        "chat_rate" to "შეფასება",
        "chat_rate_comment" to "კომენტარი (არასავალდებულო)",
        "chat_rated" to "გმადლობთ შეფასებისთვის",
        "chat_complain" to "საჩივარი",
        "chat_complain_hint" to "რა მოხდა არასწორად?",
        "chat_complained" to "საჩივარი გაიგზავნა",
        "chat_new" to "ახალი ჩატი",
    )
}
