/*
 * Translates English UI text for the call screens into Russian, Spanish or Georgian, and
 * translates a short set of microphone prompts into Azerbaijani or Armenian. Each lookup first
 * picks a language through resolve. It takes a per-call locale if that normalizes to a supported
 * code, otherwise the app locale stored by applyAppLocale, otherwise the device language,
 * otherwise English. The English text is the key of the ru, es and ka tables, so a missing entry,
 * or English as the chosen language, returns the key unchanged. The shared state is two volatile
 * fields, and applyAppLocale is their only writer; until it has run, the device language decides.
 * Apart from the tables, participantsCount builds plural forms in code and firstName returns the
 * first word of a name.
 */
package one.sozv.chatkit.call

import java.util.Locale

/**
 * A process-wide singleton: the chosen languages live in its fields, so one applyAppLocale call
 * changes the output of every later call that passes no call locale, whoever makes it.
 */
internal object NativeCallL10n {
    // Locale set through [applyAppLocale]; in [resolve] it wins over the device locale.
    @Volatile
    var preferredLocale: String? = null
        private set

    // First two letters of the app locale, kept even when the language is not supported; read by [micText].
    @Volatile
    private var rawPreferredLanguage: String? = null

    /**
     * Updates the two language fields independently from the same input. For example, " hy-AM "
     * sets rawPreferredLanguage to "hy", but normalize rejects "hy", so preferredLocale keeps its
     * old value. "ru_RU" sets both fields to "ru". "e" changes neither field, because the
     * one-letter prefix fails the length check here and is not in supported.
     */
    fun applyAppLocale(value: String?) {
        // This chain mirrors normalize without the supported-set check, so micText can still see
        // languages such as az or hy that resolve would drop. Locale.ROOT keeps the lowercasing
        // independent of the device's own locale rules.
        value
            ?.trim()
            ?.lowercase(Locale.ROOT)
            ?.take(2)
            ?.takeIf { it.length == 2 }
            ?.let { rawPreferredLanguage = it }
        // A null result from normalize skips the assignment. An unsupported app language therefore
        // leaves whatever was stored before, or, if nothing was stored, lets resolve fall through
        // to the device language.
        normalize(value)?.let { preferredLocale = it }
    }

    /**
     * This two-text variant is for callers that carry their own Russian string. For ru, the ruText
     * argument is returned as is and the ru table is not consulted; for ka and es, enText is
     * looked up in their tables. Any miss, and the en case, yields enText. Example: resolve gives
     * "es" and enText is "Share", so the result is "Compartir"; an enText absent from es comes
     * back unchanged.
     */
    fun pick(callLocale: String?, ruText: String, enText: String): String =
        when (resolve(callLocale)) {
            "ru" -> ruText
            "ka" -> ka[enText] ?: enText
            "es" -> es[enText] ?: enText
            else -> enText
        }

    /**
     * This is the main lookup by English key. translation returns the key itself for en, so the
     * elvis only fires for a language whose table lacks the key; either way the caller gets the
     * English text. Keys match exactly, so "Connecting..." with three dots and "Connecting…" with
     * one ellipsis character are separate entries. Placeholders such as {name}, {count} or %s come
     * back untouched inside the translation, so substitution has to run on the returned string.
     */
    fun t(key: String, callLocale: String? = null): String =
        translation(key, resolve(callLocale)) ?: key

    /** Microphone prompts in Azerbaijani or Armenian, which the other tables don't cover. Reads the raw
     *  app language rather than [resolve], which only knows the supported locales. Anything else goes
     *  through [t]. */
    internal fun micText(key: MicText, callLocale: String? = null): String {
        // Unlike resolve, this chain does not filter by the supported set, so a call locale
        // "az-Latn" yields "az" directly. A call locale shorter than two letters after trimming,
        // such as "" or "a", is skipped. The raw app language is tried next, then the device
        // language; if the device language is empty, it simply matches neither table.
        val lang =
            callLocale?.trim()?.lowercase(Locale.ROOT)?.take(2)?.takeIf { it.length == 2 }
                ?: rawPreferredLanguage
                ?: Locale.getDefault().language.lowercase(Locale.ROOT)
        // Only hy and az have tables here. Every other language, including ru, es, ka and en,
        // takes the null branch.
        val table: Map<MicText, String>? = when (lang) {
            "hy" -> micHy
            "az" -> micAz
            else -> null
        }
        // When there is no table, or the table lacks the key, the code falls through to t with the
        // key's English text, and t resolves the language again. Example: the call locale is "de"
        // and preferredLocale is "ru". Here lang is "de", so there is no table, and resolve("de")
        // rejects "de" and picks "ru", so the Russian prompt is returned.
        return table?.get(key) ?: t(key.en, callLocale)
    }

    /**
     * Returns null only when a supported non-English table lacks the key. Any language outside es,
     * ka and ru, including en and codes such as "de", returns the key itself. The language
     * argument is used as given, without normalize, so "ES" or "es-MX" fall into the else branch
     * and get the English key.
     */
    internal fun translation(key: String, language: String): String? =
        when (language) {
            "es" -> es[key]
            "ka" -> ka[key]
            "ru" -> ru[key]
            else -> key
        }

    /**
     * Builds the count label in code rather than through the tables, because Russian needs three
     * plural forms. English and Spanish use the singular only for exactly 1, so 0 gives "0
     * participants". Georgian uses one form after any number.
     */
    fun participantsCount(count: Int, callLocale: String? = null): String =
        when (resolve(callLocale)) {
            "ru" -> {
                // The Russian form depends on the last digit and on the last two digits. A last
                // digit of 1 gives "участник" unless the number ends in 11. A last digit of 2–4
                // gives "участника" unless it ends in 12–14. Everything else gives "участников",
                // e.g. 0, 5, 11 or 20.
                val mod10 = count % 10
                // Kotlin's % keeps the sign of the dividend, so a negative count gives a remainder
                // between -9 and 0. That never matches the first two branches: -1 gives "-1
                // участников".
                val mod100 = count % 100
                "$count " + when {
                    // Example: 101 has mod10 1 and mod100 1, so it reads "101 участник". 111 has
                    // mod100 11 and drops to the last branch, "111 участников".
                    mod10 == 1 && mod100 != 11 -> "участник"
                    // Among numbers ending in 2–4, the mod100 condition excludes exactly 12, 13
                    // and 14. So 2, 34 and 102 get "участника", while 12 and 113 get "участников".
                    mod10 in 2..4 && (mod100 < 12 || mod100 >= 15) -> "участника"
                    else -> "участников"
                }
            }
            "ka" -> "$count მონაწილე"
            "es" -> if (count == 1) "1 participante" else "$count participantes"
            else -> if (count == 1) "1 participant" else "$count participants"
        }

    /**
     * Language-independent helper that returns the first whitespace-separated word of the name.
     */
    fun firstName(name: String): String {
        // Trimming first means leading spaces can't produce an empty first token in the split
        // below.
        val trimmed = name.trim()
        // After trim, a non-empty name starts with a non-space character, so the first token is
        // non-empty and is returned. The takeIf only fails for blank input, where split yields a
        // single empty string and the empty trimmed value is returned. \s+ also matches tabs and
        // newlines. Examples: "  Anna Maria " gives "Anna", "Ivan\tPetrov" gives "Ivan", "   "
        // gives "".
        return trimmed.split(Regex("\\s+")).firstOrNull()?.takeIf { it.isNotEmpty() } ?: trimmed
    }

    /**
     * Gives the current language without any per-call locale: preferredLocale if set, else the
     * device language when supported, else "en". It is recomputed on each read, so it follows the
     * latest applyAppLocale.
     */
    val locale: String
        get() = resolve(null)

    /**
     * Always returns one of the four supported codes, since each step either passes normalize, is
     * preferredLocale (which only holds normalized codes), or is the literal "en". The order
     * matters: a per-call locale beats the app setting, which beats the device. Example:
     * callLocale "de-DE" fails normalize, preferredLocale is null, and device language "fr" fails
     * too, so the result is "en". With callLocale "ka_GE" the result is "ka" whatever the app
     * locale is.
     */
    fun resolve(callLocale: String? = null): String =
        normalize(callLocale)
            ?: preferredLocale
            ?: normalize(Locale.getDefault().language)
            ?: "en"

    /**
     * Reduces a locale string, such as "es-MX", "ru_RU" or a bare "KA", to its first two letters
     * and accepts the result only if that prefix is supported. Only the prefix is checked, so any
     * string starting with a supported pair passes: "english" gives "en", while "e" or "zh-Hans"
     * give null.
     */
    private fun normalize(value: String?): String? {
        // Locale.ROOT gives the same lowercasing on every device; under a Turkish default locale,
        // for instance, "I" would otherwise not become a plain "i".
        val normalized = value?.trim()?.lowercase(Locale.ROOT) ?: return null
        if (normalized.isEmpty()) return null
        // take(2) keeps region and script suffixes out of the comparison, so "ru-RU", "ru_RU" and
        // "ru" all become "ru".
        val language = normalized.take(2)
        // Returns null for any prefix outside supported, so applyAppLocale skips its assignment
        // and resolve moves on to its next source.
        return language.takeIf { it in supported }
    }

    /**
     * These are the only codes resolve can return. A code added here without a matching branch in
     * pick, translation and participantsCount reaches their else branches, which all give English
     * text.
     */
    private val supported = setOf("en", "ru", "es", "ka")
    /**
     * English keys of the accessibility labels, spelled exactly as the table keys. Each one has an
     * entry in the ru, es and ka tables, so t finds a translation for every supported language.
     * "Chat, unread: {count}" keeps its {count} token, and every table carries that token
     * unchanged into its translation.
     */
    internal val accessibilityKeys = listOf(
        "Mute microphone",
        "Unmute microphone",
        "Audio output",
        "Turn on video",
        "Turn off video",
        "Chat",
        "Chat, unread: {count}",
        "More",
        "End call",
        "Accept",
        "Decline",
        "Remind me",
        "Message",
        "Minimize call",
    )
    /**
     * Russian table keyed by the exact English text, so keys must match character for character,
     * including em dashes, curly quotes and "..." versus "…". Some keys present in es and ka, such
     * as "Devices", "Photo" or "Connecting…", have no entry here, so t returns them in English
     * when the language is ru.
     */
    private val ru = mapOf(
        "No microphone access — the other person can't hear you" to "Нет доступа к микрофону — собеседник вас не слышит",
        "The microphone isn't working — the other person can't hear you" to "Микрофон не работает — собеседник вас не слышит",
        "The other person has no microphone access — you can't hear them" to "У собеседника нет доступа к микрофону — вы его не услышите",
        "Allow" to "Разрешить",
        "Retry" to "Повторить",
        "Settings" to "Настройки",
        "In Settings: Permissions → Microphone" to "В настройках: Разрешения → Микрофон",
        "Incoming audio call" to "Входящий аудиозвонок",
        "Missed call" to "Пропущенный звонок",
        "Calls during Do Not Disturb" to "Звонки в режиме «Не беспокоить»",
        "Allow access to Do Not Disturb so that calls ring and show even when it is on." to "Разрешите доступ к режиму «Не беспокоить» — тогда звонки будут звонить и показываться, даже когда он включён.",
        "Open settings" to "Открыть настройки",
        "Incoming calls won't show" to "Входящие звонки не покажутся",
        "Notifications are off for the app, so a call is missed while the app is closed." to "Уведомления приложения выключены — пока оно закрыто, звонок будет пропущен.",
        "Call notifications are off, so a call is missed while the app is closed." to "Уведомления о звонках выключены — пока приложение закрыто, звонок будет пропущен.",
        "Turn on" to "Включить",
        "Calls won't open on the lock screen" to "Звонок не откроется на заблокированном экране",
        "Allow full-screen notifications so an incoming call opens over the lock screen." to "Разрешите полноэкранные уведомления — тогда входящий откроется поверх блокировки.",
        "Call back" to "Перезвонить",
        "Incoming video call" to "Входящий видеозвонок",
        "Remind me" to "Напомнить",
        "Message" to "Сообщение",
        "Call back {name}" to "Перезвонить: {name}",
        "You asked to be reminded about this call" to "Вы просили напомнить об этом звонке",
        "On hold" to "На удержании",
        "{name} put you on hold" to "{name} поставил(а) звонок на удержание",
        "waiting" to "ждёт",
        "Switch" to "Переключить",
        "Merge" to "Объединить",
        "Answer & hold" to "Ответить и удержать",
        "Decline" to "Отклонить",
        "Incoming audio call…" to "Входящий аудиозвонок…",
        "Incoming video call…" to "Входящий видеозвонок…",
        "{current} will wait on hold" to "{current} подождёт на удержании",
        "Calls can be merged when one of them is a room" to "Объединить можно, когда один из звонков — комната",
        "Invitation sent to {name}" to "Приглашение отправлено: {name}",
        "Could not invite to the call" to "Не удалось пригласить в звонок",
        "Could not start the call" to "Не удалось начать звонок",
        "You are already on a call" to "Вы уже в звонке",
        "The call is no longer available" to "Созвон уже недоступен",
        "The room is unavailable" to "Комната недоступна",
        "Current call: **{current}**. How do you want to reach “{target}”?" to "Сейчас идёт звонок: **{current}**. Как связаться с собеседником «{target}»?",
        "Add to call" to "Добавить к звонку",
        "{target} will join the current conversation" to "{target} присоединится к текущему разговору",
        "Available in rooms and group calls" to "Доступно в комнате и групповом звонке",
        "Call separately" to "Позвонить отдельно",
        "{current} will wait on hold, you can switch at any time" to "{current} подождёт на удержании, переключаться можно в любой момент",
        "The call with “{current}” will end and a new one will start" to "Звонок «{current}» завершится, и начнётся новый",
        "{name} is already on the call" to "{name} уже в звонке",
        "Audio" to "Звук",
        "Video" to "Видео",
        "Camera" to "Камера",
        "Chat" to "Чат",
        "More" to "Ещё",
        "End" to "Завершить",
        "Code" to "Код",
        "Participants" to "Участники",
        "Call" to "Звонок",
        "You" to "Вы",
        "Speaker" to "Динамик",
        "Phone" to "Телефон",
        "Headphones" to "Наушники",
        "Microphone" to "Микрофон",
        "Audio output" to "Звук",
        "Couldn't switch audio to “{route}” — now: {actual}" to "Звук не переключился на «{route}» — сейчас: {actual}",
        "Connecting..." to "Вызов…",
        "Connecting video..." to "Видеовызов…",
        "Incoming call..." to "Входящий звонок…",
        "Incoming video call..." to "Входящий видеозвонок…",
        "Minimize call" to "Свернуть звонок",
        "Awaiting participant..." to "Ждём участника…",
        "Share the room code, send the link, or show the QR code so someone can join." to "Поделитесь кодом комнаты, отправьте ссылку или покажите QR-код, чтобы к вам присоединились.",
        "Show this QR code or take a screenshot so someone can open the room quickly." to "Покажите этот QR-код или сделайте снимок экрана, чтобы комнату быстро открыли.",
        "Share" to "Поделиться",
        "Reject" to "Отклонить",
        "Accept" to "Принять",
        "Public room" to "Открытая комната",
        "Share the room" to "Поделитесь комнатой",
        "Participant" to "Участник",
        "Organizer" to "Организатор",
        "Authorized" to "Участник",
        "In room" to "В звонке",
        "Copied" to "Скопировано",
        "Copy" to "Копировать",
        "Preparing code..." to "Готовим код…",
        "Room" to "Комната",
        "Room chat" to "Чат комнаты",
        "Raise hand" to "Рука",
        "Lower hand" to "Опустить",
        "Hand raised" to "Поднята рука",
        "Give the floor" to "Дать слово",
        "Mute microphone" to "Выключить микрофон",
        "Unmute microphone" to "Включить микрофон",
        "Turn on video" to "Включить видео",
        "Turn off video" to "Выключить видео",
        "End call" to "Завершить звонок",
        "Chat, unread: {count}" to "Чат, непрочитанных: {count}",
        "Allow to speak" to "Разрешить говорить",
        "Remove from call" to "Удалить из звонка",
        "Close" to "Закрыть",
        "Cancel" to "Отмена",
        "Create" to "Создать",
        "Make it a permanent group" to "Сделать постоянной группой",
        "Open chat" to "открыть чат",
        "Name the group" to "Как назвать группу?",
        "Group name" to "Название группы",
        "Name ideas" to "Варианты названия",
        "Work group" to "Рабочая группа",
        "Outgoing call" to "Исходящий звонок",
        "Incoming call" to "Входящий звонок",
        "All" to "Все",
        "Up — participants" to "Вверх — участники",
        "Who is talking: up — others, down — you" to "Кто говорит: вверх — собеседники, вниз — вы",
        "raised a hand" to "поднял(а) руку",
        "Hand raised — the organizer sees it and can give you the floor" to "Рука поднята — организатор видит её и может дать вам слово",
        "The organizer muted your microphone. Raise your hand to ask to speak" to "Микрофон выключил организатор. Поднимите руку, чтобы попросить слово",
        "Waiting for the organizer" to "Ожидаем подтверждения организатора",
        "Please wait while the organizer accepts your request to join the room." to "Подождите, пока организатор примет ваш запрос на вход в комнату.",
        "Request declined" to "Запрос отклонен",
        "The organizer did not approve this room entry request." to "Организатор не подтвердил вход в эту комнату.",
        "The call is full" to "В звонке уже нет мест",
        "Reconnecting…" to "Переподключаемся…",
        "Line busy" to "Линия занята",
        "Call declined" to "Звонок отклонён",
        "Call ended" to "Звонок завершён",
        "The other person ended the call" to "Собеседник завершил звонок",
        "{name} is on another call" to "{name} сейчас в другом звонке",
        "The connection dropped, the call will continue on its own" to "Связь пропала, звонок продолжится сам",
        "No access to this call" to "Нет доступа к этому звонку",
        "Open the room by its link or code to join" to "Чтобы войти, откройте комнату по ссылке или коду",
        "This call is for other participants" to "Этот звонок для других участников",
        "This call belongs to another account" to "Этот звонок другого аккаунта",
        "You are already in this call on another device" to "Вы уже в этом звонке на другом устройстве",
        "Your session has expired. Sign in again" to "Сессия истекла. Войдите снова",
        "Couldn't connect the call" to "Не удалось подключить звонок",
        "Couldn't place the call" to "Не удалось позвонить",
        "Update the SozvOne app to make calls" to "Обновите приложение Созвон, чтобы звонить",
        "You were removed from the call" to "Организатор удалил вас из звонка",
        "and me" to "и я",
        "Creating…" to "Создаём…",
        "The group will include this room's participants: %s and you. You can call it any time." to "Группа получит участников этой комнаты: %s и вы. Звонить в неё можно будет в любой момент.",
        "No one else is in the room yet" to "В комнате пока никого, кроме вас, — группу не из кого собрать",
        "The group is made of this room's participants. For now it's just you here. Invite people to the room, then you can make it a group." to "Группа собирается из участников этой комнаты. Пока здесь только вы. Пригласите людей в комнату, и её можно будет сделать группой.",
        "Only the organizer can make a group" to "Сделать группу может только организатор",
        "Groups are turned off" to "Группы отключены",
        "Could not create the group" to "Не удалось создать группу",
    )

    /**
     * Spanish table with the same kind of English keys, plus extra ones such as the device, camera
     * and message-status labels. With mapOf, a key that appears twice keeps the value of its last
     * pair, so an edit to a repeated key only takes effect on its last occurrence.
     */
    private val es = mapOf(
        "No microphone access — the other person can't hear you" to "Sin acceso al micrófono: la otra persona no te oye",
        "The microphone isn't working — the other person can't hear you" to "El micrófono no funciona: la otra persona no te oye",
        "The other person has no microphone access — you can't hear them" to "La otra persona no tiene acceso al micrófono: no la oirás",
        "Allow" to "Permitir",
        "Retry" to "Reintentar",
        "Settings" to "Ajustes",
        "In Settings: Permissions → Microphone" to "En Ajustes: Permisos → Micrófono",
        "Incoming audio call" to "Llamada de audio entrante",
        "Missed call" to "Llamada perdida",
        "Calls during Do Not Disturb" to "Llamadas en «No molestar»",
        "Allow access to Do Not Disturb so that calls ring and show even when it is on." to "Permite el acceso a «No molestar» para que las llamadas suenen y se muestren aunque esté activado.",
        "Open settings" to "Abrir ajustes",
        "Incoming calls won't show" to "Las llamadas entrantes no se mostrarán",
        "Notifications are off for the app, so a call is missed while the app is closed." to "Las notificaciones de la app están desactivadas: con la app cerrada, la llamada se perderá.",
        "Call notifications are off, so a call is missed while the app is closed." to "Las notificaciones de llamadas están desactivadas: con la app cerrada, la llamada se perderá.",
        "Turn on" to "Activar",
        "Calls won't open on the lock screen" to "Las llamadas no se abrirán en la pantalla de bloqueo",
        "Allow full-screen notifications so an incoming call opens over the lock screen." to "Permite las notificaciones a pantalla completa para que la llamada entrante se abra sobre la pantalla de bloqueo.",
        "Call back" to "Devolver la llamada",
        "Incoming video call" to "Videollamada entrante",
        "Remind me" to "Recordar",
        "Message" to "Mensaje",
        "Call back {name}" to "Devolver la llamada: {name}",
        "You asked to be reminded about this call" to "Pediste un recordatorio de esta llamada",
        "read" to "leído",
        "sent" to "enviado",
        "Sending message" to "Enviando mensaje",
        "Photo" to "Foto",
        "Voice message" to "Mensaje de voz",
        "File" to "Archivo",
        "On hold" to "En espera",
        "{name} put you on hold" to "{name} te puso en espera",
        "waiting" to "en espera",
        "Switch" to "Cambiar",
        "Merge" to "Unir",
        "Answer & hold" to "Responder y retener",
        "Incoming audio call…" to "Llamada de audio entrante…",
        "Incoming video call…" to "Videollamada entrante…",
        "{current} will wait on hold" to "{current} esperará en espera",
        "Calls can be merged when one of them is a room" to "Se pueden unir cuando una de las llamadas es una sala",
        "Invitation sent to {name}" to "Invitación enviada a {name}",
        "Could not invite to the call" to "No se pudo invitar a la llamada",
        "Could not start the call" to "No se pudo iniciar la llamada",
        "You are already on a call" to "Ya estás en una llamada",
        "The call is no longer available" to "La llamada ya no está disponible",
        "The room is unavailable" to "La sala no está disponible",
        "Current call: **{current}**. How do you want to reach “{target}”?" to "Llamada en curso: **{current}**. ¿Cómo quieres contactar con «{target}»?",
        "Add to call" to "Añadir a la llamada",
        "{target} will join the current conversation" to "{target} se unirá a la conversación actual",
        "Available in rooms and group calls" to "Disponible en salas y llamadas grupales",
        "Call separately" to "Llamar por separado",
        "{current} will wait on hold, you can switch at any time" to "{current} esperará en espera, puedes cambiar en cualquier momento",
        "The call with “{current}” will end and a new one will start" to "La llamada con «{current}» terminará y empezará una nueva",
        "{name} is already on the call" to "{name} ya está en la llamada",
        "Audio" to "Audio",
        "Video" to "Vídeo",
        "Camera" to "Cámara",
        "Chat" to "Chat",
        "More" to "Más",
        "End" to "Colgar",
        "Code" to "Código",
        "Participants" to "Participantes",
        "Call" to "Llamada",
        "You" to "Tú",
        "Speaker" to "Altavoz",
        "Phone" to "Teléfono",
        "Headphones" to "Auriculares",
        "Microphone" to "Micrófono",
        "Audio output" to "Audio",
        "Couldn't switch audio to “{route}” — now: {actual}" to "No se pudo cambiar el audio a «{route}»: ahora {actual}",
        "Connecting..." to "Llamando…",
        "Connecting video..." to "Videollamada…",
        "Incoming call..." to "Llamada entrante…",
        "Incoming video call..." to "Videollamada entrante…",
        "Minimize call" to "Minimizar llamada",
        "Awaiting participant..." to "Esperando participante…",
        "Share the room code, send the link, or show the QR code so someone can join." to "Comparte el código de la sala, envía el enlace o muestra el código QR para que se unan.",
        "Show this QR code or take a screenshot so someone can open the room quickly." to "Muestra este código QR o haz una captura para que abran la sala rápido.",
        "Share" to "Compartir",
        "Reject" to "Rechazar",
        "Accept" to "Aceptar",
        "Public room" to "Sala abierta",
        "Share the room" to "Comparte la sala",
        "Participant" to "Participante",
        "Organizer" to "Organizador",
        "Authorized" to "Participante",
        "In room" to "En la llamada",
        "Copied" to "Copiado",
        "Copy" to "Copiar",
        "Preparing code..." to "Preparando código…",
        "Room" to "Sala",
        "Room chat" to "Chat de la sala",
        "Raise hand" to "Mano",
        "Lower hand" to "Bajar",
        "Hand raised" to "Mano levantada",
        "Give the floor" to "Dar la palabra",
        "Mute microphone" to "Silenciar micrófono",
        "Unmute microphone" to "Activar micrófono",
        "Turn on video" to "Activar vídeo",
        "Turn off video" to "Desactivar vídeo",
        "End call" to "Colgar",
        "Chat, unread: {count}" to "Chat, sin leer: {count}",
        "Allow to speak" to "Permitir hablar",
        "Remove from call" to "Quitar de la llamada",
        "Close" to "Cerrar",
        "Cancel" to "Cancelar",
        "Create" to "Crear",
        "Make it a permanent group" to "Convertir en grupo permanente",
        "Open chat" to "abrir chat",
        "Name the group" to "¿Cómo llamar al grupo?",
        "Group name" to "Nombre del grupo",
        "Name ideas" to "Ideas de nombre",
        "Work group" to "Grupo de trabajo",
        "Outgoing call" to "Llamada saliente",
        "Incoming call" to "Llamada entrante",
        "All" to "Todos",
        "Up — participants" to "Arriba — participantes",
        "Who is talking: up — others, down — you" to "Quién habla: arriba — otros, abajo — tú",
        "raised a hand" to "levantó la mano",
        "Hand raised — the organizer sees it and can give you the floor" to "Mano levantada — el organizador la ve y puede darte la palabra",
        "The organizer muted your microphone. Raise your hand to ask to speak" to "El organizador silenció tu micrófono. Levanta la mano para pedir la palabra",
        "Waiting for the organizer" to "Esperando al organizador",
        "Please wait while the organizer accepts your request to join the room." to "Espera mientras el organizador acepta tu solicitud para entrar en la sala.",
        "Request declined" to "Solicitud rechazada",
        "The organizer did not approve this room entry request." to "El organizador no aprobo tu entrada a esta sala.",
        "The call is full" to "La llamada está completa",
        "Reconnecting…" to "Reconectando…",
        "Line busy" to "Línea ocupada",
        "Call declined" to "Llamada rechazada",
        "Call ended" to "Llamada finalizada",
        "The other person ended the call" to "La otra persona terminó la llamada",
        "{name} is on another call" to "{name} está en otra llamada",
        "The connection dropped, the call will continue on its own" to "Se perdió la conexión, la llamada continuará sola",
        "No access to this call" to "Sin acceso a esta llamada",
        "Open the room by its link or code to join" to "Para entrar, abre la sala con su enlace o código",
        "This call is for other participants" to "Esta llamada es para otros participantes",
        "This call belongs to another account" to "Esta llamada es de otra cuenta",
        "You are already in this call on another device" to "Ya estás en esta llamada en otro dispositivo",
        "Your session has expired. Sign in again" to "Tu sesión caducó. Vuelve a iniciar sesión",
        "Couldn't connect the call" to "No se pudo conectar la llamada",
        "Couldn't place the call" to "No se pudo llamar",
        "Update the SozvOne app to make calls" to "Actualiza la app SozvOne para llamar",
        "You were removed from the call" to "El organizador te quitó de la llamada",
        "and me" to "y yo",
        "Creating…" to "Creando…",
        "The group will include this room's participants: %s and you. You can call it any time." to "El grupo incluirá a los participantes de esta sala: %s y tú. Podrás llamar en cualquier momento.",
        "No one else is in the room yet" to "Aún no hay nadie más en la sala para formar el grupo",
        "The group is made of this room's participants. For now it's just you here. Invite people to the room, then you can make it a group." to "El grupo se forma con los participantes de esta sala. Por ahora solo estás tú. Invita a otras personas a la sala y podrás convertirla en grupo.",
        "Only the organizer can make a group" to "Solo el organizador puede crear el grupo",
        "Groups are turned off" to "Los grupos están desactivados",
        "Could not create the group" to "No se pudo crear el grupo",
        "Devices" to "Dispositivos",
        "Camera: audio only" to "Cámara: solo audio",
        "Camera: front" to "Cámara: frontal",
        "Camera: back" to "Cámara: trasera",
        "Sound: speakerphone" to "Sonido: altavoz",
        "Sound: phone earpiece" to "Sonido: auricular",
        "Microphone: phone" to "Micrófono: del teléfono",
        "Hide controls" to "Ocultar controles",
        "Starting camera…" to "Activando cámara…",
        "Waiting for participants" to "Esperando participantes",
        "Waiting for participants…" to "Esperando participantes…",
        "In call" to "En llamada",
        "Video calling…" to "Videollamada…",
        "Calling…" to "Llamando…",
        "Incoming call…" to "Llamada entrante…",
        "Incoming video call…" to "Videollamada entrante…",
        "Connecting…" to "Conectando…",
        "Decline" to "Rechazar",
        "Member" to "Participante",
        "Guest" to "Invitado",
        "video" to "vídeo",
        "in call" to "en llamada",
        "connecting" to "conectando",
        "Them" to "Interlocutor",
        "Camera access denied — allow it in Settings" to "Sin acceso a la cámara: permítelo en Ajustes",
    )

    /**
     * Georgian table. Placeholders stay verbatim inside the translated text, e.g. "{name} is on
     * another call" becomes "{name} სხვა ზარშია", so replacing {name} works the same whichever
     * table answered.
     */
    private val ka = mapOf(
        "No microphone access — the other person can't hear you" to "მიკროფონზე წვდომა არ არის — თანამოსაუბრეს თქვენი ხმა არ ესმის",
        "The microphone isn't working — the other person can't hear you" to "მიკროფონი არ მუშაობს — თანამოსაუბრეს თქვენი ხმა არ ესმის",
        "The other person has no microphone access — you can't hear them" to "თანამოსაუბრეს მიკროფონზე წვდომა არ აქვს — მის ხმას ვერ გაიგებთ",
        "Allow" to "დაშვება",
        "Retry" to "ხელახლა ცდა",
        "Settings" to "პარამეტრები",
        "In Settings: Permissions → Microphone" to "პარამეტრებში: ნებართვები → მიკროფონი",
        "Incoming audio call" to "შემომავალი აუდიოზარი",
        "Incoming audio call…" to "შემომავალი აუდიოზარი…",
        "Missed call" to "გამოტოვებული ზარი",
        "Calls during Do Not Disturb" to "ზარები რეჟიმში «არ შემაწუხოთ»",
        "Allow access to Do Not Disturb so that calls ring and show even when it is on." to "დაუშვით წვდომა რეჟიმზე «არ შემაწუხოთ», რომ ზარები ჩართულ რეჟიმშიც დარეკოს და გამოჩნდეს.",
        "Open settings" to "პარამეტრების გახსნა",
        "Incoming calls won't show" to "შემომავალი ზარები არ გამოჩნდება",
        "Notifications are off for the app, so a call is missed while the app is closed." to "აპის შეტყობინებები გამორთულია — როცა აპი დახურულია, ზარი გამოგრჩებათ.",
        "Call notifications are off, so a call is missed while the app is closed." to "ზარების შეტყობინებები გამორთულია — როცა აპი დახურულია, ზარი გამოგრჩებათ.",
        "Turn on" to "ჩართვა",
        "Calls won't open on the lock screen" to "ზარი დაბლოკილ ეკრანზე არ გაიხსნება",
        "Allow full-screen notifications so an incoming call opens over the lock screen." to "დაუშვით სრულეკრანიანი შეტყობინებები, რომ შემომავალი ზარი დაბლოკილ ეკრანზე გაიხსნას.",
        "Call back" to "გადარეკვა",
        "Incoming video call" to "შემომავალი ვიდეოზარი",
        "Remind me" to "შეხსენება",
        "Message" to "შეტყობინება",
        "Call back {name}" to "გადარეკვა: {name}",
        "You asked to be reminded about this call" to "ამ ზარის შეხსენება მოითხოვეთ",
        "read" to "წაკითხულია",
        "sent" to "გაგზავნილია",
        "Sending message" to "შეტყობინება იგზავნება",
        "Photo" to "ფოტო",
        "Voice message" to "ხმოვანი შეტყობინება",
        "File" to "ფაილი",
        "Audio" to "ხმა",
        "Video" to "ვიდეო",
        "Camera" to "კამერა",
        "Chat" to "ჩატი",
        "More" to "მეტი",
        "End" to "დასრულება",
        "Code" to "კოდი",
        "Participants" to "მონაწილეები",
        "Call" to "ზარი",
        "You" to "თქვენ",
        "Speaker" to "დინამიკი",
        "Phone" to "ტელეფონი",
        "Headphones" to "ყურსასმენი",
        "Microphone" to "მიკროფონი",
        "Audio output" to "ხმა",
        "Couldn't switch audio to “{route}” — now: {actual}" to "ხმა ვერ გადაერთო «{route}»-ზე — ახლა: {actual}",
        "Connecting..." to "ირეკება…",
        "Connecting video..." to "ვიდეოზარი…",
        "Incoming call..." to "შემომავალი ზარი…",
        "Incoming video call..." to "შემომავალი ვიდეოზარი…",
        "Minimize call" to "ზარის ჩაკეცვა",
        "Awaiting participant..." to "მონაწილეს ველოდებით…",
        "Share the room code, send the link, or show the QR code so someone can join." to "გააზიარეთ ოთახის კოდი, გაგზავნეთ ბმული ან აჩვენეთ QR კოდი, რომ შემოგიერთდნენ.",
        "Show this QR code or take a screenshot so someone can open the room quickly." to "აჩვენეთ ეს QR კოდი ან გადაიღეთ ეკრანის სურათი, რომ ოთახი სწრაფად გახსნან.",
        "Share" to "გაზიარება",
        "Reject" to "უარყოფა",
        "Accept" to "მიღება",
        "Public room" to "ღია ოთახი",
        "Share the room" to "გააზიარეთ ოთახი",
        "Participant" to "მონაწილე",
        "Organizer" to "ორგანიზატორი",
        "Authorized" to "მონაწილე",
        "In room" to "ზარში",
        "Copied" to "დაკოპირდა",
        "Copy" to "კოპირება",
        "Preparing code..." to "კოდი მზადდება…",
        "Room" to "ოთახი",
        "Room chat" to "ოთახის ჩატი",
        "Raise hand" to "ხელი",
        "Lower hand" to "დაშვება",
        "Hand raised" to "ხელი აწეულია",
        "Give the floor" to "სიტყვის მიცემა",
        "Mute microphone" to "მიკროფონის დადუმება",
        "Unmute microphone" to "მიკროფონის ჩართვა",
        "Turn on video" to "ვიდეოს ჩართვა",
        "Turn off video" to "ვიდეოს გამორთვა",
        "End call" to "ზარის დასრულება",
        "Chat, unread: {count}" to "ჩატი, წაუკითხავი: {count}",
        "Allow to speak" to "საუბრის ნებართვა",
        "Remove from call" to "ზარიდან წაშლა",
        "Close" to "დახურვა",
        "Cancel" to "გაუქმება",
        "Could not start the call" to "ზარის დაწყება ვერ მოხერხდა",
        "You are already on a call" to "თქვენ უკვე ზარში ხართ",
        "The call is no longer available" to "ზარი აღარ არის ხელმისაწვდომი",
        "The room is unavailable" to "ოთახი მიუწვდომელია",
        "Current call: **{current}**. How do you want to reach “{target}”?" to "მიმდინარე ზარი: **{current}**. როგორ დაუკავშირდეთ „{target}“-ს?",
        "Add to call" to "ზარში დამატება",
        "{target} will join the current conversation" to "{target} შემოუერთდება მიმდინარე საუბარს",
        "Available in rooms and group calls" to "ხელმისაწვდომია ოთახებსა და ჯგუფურ ზარებში",
        "Call separately" to "ცალკე დარეკვა",
        "{current} will wait on hold, you can switch at any time" to "{current} დაელოდება მოცდაზე, გადართვა ნებისმიერ დროს შეგიძლიათ",
        "The call with “{current}” will end and a new one will start" to "ზარი „{current}“ დასრულდება და დაიწყება ახალი",
        "Create" to "შექმნა",
        "Make it a permanent group" to "მუდმივ ჯგუფად გადაქცევა",
        "Open chat" to "ჩატის გახსნა",
        "Name the group" to "რა დავარქვათ ჯგუფს?",
        "Group name" to "ჯგუფის სახელი",
        "Name ideas" to "სახელის ვარიანტები",
        "Work group" to "სამუშაო ჯგუფი",
        "Outgoing call" to "გამავალი ზარი",
        "Incoming call" to "შემომავალი ზარი",
        "All" to "ყველა",
        "Up — participants" to "ზემოთ — მონაწილეები",
        "Who is talking: up — others, down — you" to "ვინ ლაპარაკობს: ზემოთ — სხვები, ქვემოთ — თქვენ",
        "raised a hand" to "ხელი ასწია",
        "Hand raised — the organizer sees it and can give you the floor" to "ხელი აწეულია — ორგანიზატორი ხედავს და შეუძლია სიტყვა მოგცეთ",
        "The organizer muted your microphone. Raise your hand to ask to speak" to "ორგანიზატორმა თქვენი მიკროფონი დაადუმა. სიტყვის სათხოვნელად ასწიეთ ხელი",
        "Waiting for the organizer" to "ორგანიზატორს ველოდებით",
        "Please wait while the organizer accepts your request to join the room." to "დაელოდეთ, სანამ ორგანიზატორი ოთახში შესვლის მოთხოვნას მიიღებს.",
        "Request declined" to "მოთხოვნა უარყოფილია",
        "The organizer did not approve this room entry request." to "ორგანიზატორმა ამ ოთახში შესვლა არ დაადასტურა.",
        "The call is full" to "ზარში ადგილები აღარ არის",
        "Reconnecting…" to "ხელახლა ვუკავშირდებით…",
        "Line busy" to "ხაზი დაკავებულია",
        "Call declined" to "ზარი უარყოფილია",
        "Call ended" to "ზარი დასრულდა",
        "The other person ended the call" to "თანამოსაუბრემ ზარი დაასრულა",
        "{name} is on another call" to "{name} სხვა ზარშია",
        "The connection dropped, the call will continue on its own" to "კავშირი დაიკარგა, ზარი თავად გაგრძელდება",
        "No access to this call" to "ამ ზარზე წვდომა არ გაქვთ",
        "Open the room by its link or code to join" to "შესასვლელად გახსენით ოთახი ბმულით ან კოდით",
        "This call is for other participants" to "ეს ზარი სხვა მონაწილეებისთვისაა",
        "This call belongs to another account" to "ეს ზარი სხვა ანგარიშს ეკუთვნის",
        "You are already in this call on another device" to "ამ ზარში უკვე ხართ სხვა მოწყობილობიდან",
        "Your session has expired. Sign in again" to "სესიის ვადა ამოიწურა. შედით ხელახლა",
        "Couldn't connect the call" to "ზარის დაკავშირება ვერ მოხერხდა",
        "Couldn't place the call" to "დარეკვა ვერ მოხერხდა",
        "Update the SozvOne app to make calls" to "ზარებისთვის განაახლეთ აპი SozvOne",
        "You were removed from the call" to "ორგანიზატორმა ზარიდან წაგშალათ",
        "and me" to "და მე",
        "Creating…" to "იქმნება…",
        "The group will include this room's participants: %s and you. You can call it any time." to "ჯგუფში შევლენ ამ ოთახის მონაწილეები: %s და თქვენ. მასში დარეკვა ნებისმიერ დროს შეგეძლებათ.",
        "No one else is in the room yet" to "ოთახში თქვენ გარდა ჯერ არავინაა",
        "The group is made of this room's participants. For now it's just you here. Invite people to the room, then you can make it a group." to "ჯგუფი ამ ოთახის მონაწილეებისგან იქმნება. ჯერჯერობით აქ მხოლოდ თქვენ ხართ. მოიწვიეთ ხალხი ოთახში და შემდეგ შეძლებთ მის ჯგუფად გადაქცევას.",
        "Only the organizer can make a group" to "ჯგუფის შექმნა მხოლოდ ორგანიზატორს შეუძლია",
        "Groups are turned off" to "ჯგუფები გამორთულია",
        "Could not create the group" to "ჯგუფის შექმნა ვერ მოხერხდა",
        "Devices" to "მოწყობილობები",
        "Camera: audio only" to "კამერა: მხოლოდ ხმა",
        "Camera: front" to "კამერა: წინა",
        "Camera: back" to "კამერა: უკანა",
        "Sound: speakerphone" to "ხმა: დინამიკი",
        "Sound: phone earpiece" to "ხმა: ყურმილი",
        "Microphone: phone" to "მიკროფონი: ტელეფონის",
        "Hide controls" to "პანელის დამალვა",
        "Starting camera…" to "კამერა ირთვება…",
        "Waiting for participants" to "მონაწილეებს ველოდებით",
        "Waiting for participants…" to "მონაწილეებს ველოდებით…",
        "In call" to "ზარში",
        "Video calling…" to "ვიდეოზარი…",
        "Calling…" to "ირეკება…",
        "Incoming call…" to "შემომავალი ზარი…",
        "Incoming video call…" to "შემომავალი ვიდეოზარი…",
        "Connecting…" to "დაკავშირება…",
        "Decline" to "უარყოფა",
        "Member" to "მონაწილე",
        "Guest" to "სტუმარი",
        "video" to "ვიდეო",
        "in call" to "ზარში",
        "connecting" to "უკავშირდება",
        "Them" to "თანამოსაუბრე",
        "Camera access denied — allow it in Settings" to "კამერაზე წვდომა არ არის — დაუშვით პარამეტრებში",
    )

    // Microphone prompts in Azerbaijani and Armenian; [micText] falls back to [t] with the English text.
    private val micAz = mapOf(
        MicText.NO_ACCESS to "Mikrofona giriş yoxdur — həmsöhbətiniz sizi eşitmir",
        MicText.UNAVAILABLE to "Mikrofon işləmir — həmsöhbətiniz sizi eşitmir",
        MicText.PEER_NO_ACCESS to "Həmsöhbətinizin mikrofona girişi yoxdur — onu eşitməyəcəksiniz",
        MicText.ALLOW to "İcazə ver",
        MicText.RETRY to "Yenidən cəhd et",
        MicText.SETTINGS to "Ayarlar",
        MicText.SETTINGS_PATH to "Ayarlarda: İcazələr → Mikrofon",
    )
    /**
     * Armenian counterpart of micAz, keyed by the same MicText constants rather than by English
     * text, so these lookups don't depend on exact string matches. A constant absent from this map
     * falls back through t in micText, using its English text.
     */
    private val micHy = mapOf(
        MicText.NO_ACCESS to "Խոսափողի հասանելիություն չկա — զրուցակիցը ձեզ չի լսում",
        MicText.UNAVAILABLE to "Խոսափողը չի աշխատում — զրուցակիցը ձեզ չի լսում",
        MicText.PEER_NO_ACCESS to "Զրուցակիցը խոսափողի հասանելիություն չունի — նրան չեք լսի",
        MicText.ALLOW to "Թույլատրել",
        MicText.RETRY to "Կրկնել",
        MicText.SETTINGS to "Կարգավորումներ",
        MicText.SETTINGS_PATH to "Կարգավորումներում՝ Թույլտվություններ → Խոսափող",
    )
}
