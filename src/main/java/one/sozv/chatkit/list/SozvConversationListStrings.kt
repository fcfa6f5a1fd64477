/*
 * Picks one of six fixed languages and returns a key-to-text map for the conversation-list UI.
 * resolveLocale reduces each candidate to a two-letter code through normalize and takes the first
 * one that is supported. dictionary layers that language's map over the English one. merged
 * resolves the language, builds the dictionary and then lays caller overrides on top, so callers
 * normally need only merged. All state is read-only maps built once in the object.
 */
package one.sozv.chatkit.list

import java.util.Locale
import one.sozv.chatkit.call.NativeCallL10n

/**
 * Built-in conversation-list translations.
 *
 * The locale is resolved from (in order): the explicit locale argument, the device's
 * preferred app locale ([NativeCallL10n.preferredLocale]), the device language, then
 * `en`, which is also the base of every dictionary. Unsupported locales get the English
 * dictionary; supported ones fall back to English only for missing keys.
 */
object SozvConversationListStrings {
    /**
     * Membership here is the only test normalize applies, so a code absent from this list is never
     * chosen even if it has a map below. "en" is listed so an explicit English request ends the
     * resolveLocale chain: resolveLocale("en") returns "en" even when the preferred app locale is
     * "ru".
     */
    val supported: List<String> = listOf("ru", "en", "es", "ka", "az", "hy")

    /**
     * Base layer for every result, so it must hold every key the UI asks for. A key added only
     * here still shows for other languages, in English. The {{query}} and {{text}} tokens are
     * returned as written; nothing in this object substitutes them.
     */
    private val en: Map<String, String> = mapOf(
        "showMore" to "Show more",
        "loadMoreFailed" to "Couldn't load. Tap to retry",
        "joinCall" to "Call in progress · join",
        "filterAll" to "All",
        "filterUnread" to "Unread",
        "filterGroups" to "Groups",
        "searchPlaceholder" to "Search chats",
        "noMatches" to "Nothing found",
        "noMatchesFor" to "No results for “{{query}}”",
        "noMatchesHint" to "Check the spelling or try a new search.",
        "closeSearch" to "Close search",
        "title" to "Chats",
        "supportTitle" to "Support",
        "supportSubtitle" to "Agents online",
        "supportNoAgents" to "No agents available right now",
        "liveSection" to "Active",
        "endedSection" to "Ended",
        "empty" to "No chats yet",
        "emptyHint" to "New chats will appear here.",
        "error" to "Couldn't load chats",
        "retry" to "Retry",
        "liveBadge" to "Open",
        "ownMessage" to "You: {{text}}",
        "chatAction" to "Message",
        "callAction" to "Call",
        "videoAction" to "Video call",
    )

    /**
     * Russian overlay. In `en + ru` the right-hand map wins on duplicate keys, so each entry here
     * replaces the English text for the same key.
     */
    private val ru: Map<String, String> = mapOf(
        "showMore" to "Показать ещё",
        "loadMoreFailed" to "Не удалось загрузить. Нажмите, чтобы повторить",
        "joinCall" to "Идёт звонок · войти",
        "filterAll" to "Все",
        "filterUnread" to "Непрочитанные",
        "filterGroups" to "Группы",
        "searchPlaceholder" to "Поиск по чатам",
        "noMatches" to "Ничего не найдено",
        "noMatchesFor" to "Ничего не найдено по запросу «{{query}}»",
        "noMatchesHint" to "Проверьте написание или попробуйте другой запрос.",
        "closeSearch" to "Закрыть поиск",
        "title" to "Чаты",
        "supportTitle" to "Поддержка",
        "supportSubtitle" to "Агенты на связи",
        "supportNoAgents" to "Сейчас нет свободных агентов",
        "liveSection" to "Активные",
        "endedSection" to "Завершённые",
        "empty" to "Бесед пока нет",
        "emptyHint" to "Новые беседы появятся здесь.",
        "error" to "Не удалось загрузить беседы",
        "retry" to "Повторить",
        "liveBadge" to "Открыт",
        "ownMessage" to "Вы: {{text}}",
        "chatAction" to "Написать",
        "callAction" to "Позвонить",
        "videoAction" to "Видеозвонок",
    )

    /**
     * Spanish overlay, merged over English the same way as the others. The noMatchesFor entry
     * keeps the {{query}} token under the same name as English.
     */
    private val es: Map<String, String> = mapOf(
        "showMore" to "Mostrar más",
        "loadMoreFailed" to "No se pudo cargar. Toca para reintentar",
        "joinCall" to "Llamada en curso · unirse",
        "filterAll" to "Todos",
        "filterUnread" to "No leídos",
        "filterGroups" to "Grupos",
        "searchPlaceholder" to "Buscar chats",
        "noMatches" to "No se encontró nada",
        "noMatchesFor" to "Sin resultados para «{{query}}»",
        "noMatchesHint" to "Revisa la ortografía o prueba otra búsqueda.",
        "closeSearch" to "Cerrar búsqueda",
        "title" to "Chats",
        "supportTitle" to "Soporte",
        "supportSubtitle" to "Agentes disponibles",
        "supportNoAgents" to "No hay agentes disponibles ahora",
        "liveSection" to "Activos",
        "endedSection" to "Finalizados",
        "empty" to "Aún no hay chats",
        "emptyHint" to "Los nuevos chats aparecerán aquí.",
        "error" to "No se pudieron cargar los chats",
        "retry" to "Reintentar",
        "liveBadge" to "Abierto",
        "ownMessage" to "Tú: {{text}}",
        "chatAction" to "Escribir",
        "callAction" to "Llamar",
        "videoAction" to "Videollamada",
    )

    /**
     * Georgian overlay. Key names must match the English ones exactly; a misspelled key would not
     * replace anything, and the English text would show.
     */
    private val ka: Map<String, String> = mapOf(
        "showMore" to "მეტის ჩვენება",
        "loadMoreFailed" to "ჩატვირთვა ვერ მოხერხდა. შეეხეთ ხელახლა საცდელად",
        "joinCall" to "მიმდინარეობს ზარი · შესვლა",
        "filterAll" to "ყველა",
        "filterUnread" to "წაუკითხავი",
        "filterGroups" to "ჯგუფები",
        "searchPlaceholder" to "ჩატების ძებნა",
        "noMatches" to "ვერაფერი მოიძებნა",
        "noMatchesFor" to "„{{query}}“ — ვერაფერი მოიძებნა",
        "noMatchesHint" to "შეამოწმეთ მართლწერა ან სცადეთ სხვა მოთხოვნა.",
        "closeSearch" to "ძებნის დახურვა",
        "title" to "ჩატები",
        "supportTitle" to "მხარდაჭერა",
        "supportSubtitle" to "ოპერატორები ხაზზე არიან",
        "supportNoAgents" to "ახლა თავისუფალი ოპერატორი არ არის",
        "liveSection" to "აქტიური",
        "endedSection" to "დასრულებული",
        "empty" to "ჩატები ჯერ არ არის",
        "emptyHint" to "ახალი ჩატები აქ გამოჩნდება.",
        "error" to "ჩატების ჩატვირთვა ვერ მოხერხდა",
        "retry" to "ხელახლა ცდა",
        "liveBadge" to "ღიაა",
        "ownMessage" to "თქვენ: {{text}}",
        "chatAction" to "მიწერა",
        "callAction" to "დარეკვა",
        "videoAction" to "ვიდეოზარი",
    )

    /**
     * Azerbaijani overlay, keyed identically to English so every entry overrides its English
     * counterpart.
     */
    private val az: Map<String, String> = mapOf(
        "showMore" to "Daha çox göstər",
        "loadMoreFailed" to "Yükləmək alınmadı. Yenidən cəhd üçün toxunun",
        "joinCall" to "Zəng gedir · qoşul",
        "filterAll" to "Hamısı",
        "filterUnread" to "Oxunmamış",
        "filterGroups" to "Qruplar",
        "searchPlaceholder" to "Söhbətlərdə axtarış",
        "noMatches" to "Heç nə tapılmadı",
        "noMatchesFor" to "«{{query}}» üzrə heç nə tapılmadı",
        "noMatchesHint" to "Yazılışı yoxlayın və ya başqa sorğu sınayın.",
        "closeSearch" to "Axtarışı bağla",
        "title" to "Söhbətlər",
        "supportTitle" to "Dəstək",
        "supportSubtitle" to "Operatorlar xəttdədir",
        "supportNoAgents" to "Hazırda boş operator yoxdur",
        "liveSection" to "Aktiv",
        "endedSection" to "Bitmiş",
        "empty" to "Hələ söhbət yoxdur",
        "emptyHint" to "Yeni söhbətlər burada görünəcək.",
        "error" to "Söhbətləri yükləmək alınmadı",
        "retry" to "Yenidən cəhd et",
        "liveBadge" to "Açıq",
        "ownMessage" to "Siz: {{text}}",
        "chatAction" to "Yazmaq",
        "callAction" to "Zəng etmək",
        "videoAction" to "Video zəng",
    )

    /**
     * Armenian overlay. Like the others, ownMessage keeps the {{text}} token in its translated
     * form.
     */
    private val hy: Map<String, String> = mapOf(
        "showMore" to "Ցույց տալ ավելին",
        "loadMoreFailed" to "Չհաջողվեց բեռնել։ Սեղմեք՝ կրկին փորձելու համար",
        "joinCall" to "Զանգ է ընթանում · միանալ",
        "filterAll" to "Բոլորը",
        "filterUnread" to "Չկարդացված",
        "filterGroups" to "Խմբեր",
        "searchPlaceholder" to "Որոնել զրույցներում",
        "noMatches" to "Ոչինչ չի գտնվել",
        "noMatchesFor" to "«{{query}}» հարցմամբ ոչինչ չի գտնվել",
        "noMatchesHint" to "Ստուգեք ուղղագրությունը կամ փորձեք այլ հարցում։",
        "closeSearch" to "Փակել որոնումը",
        "title" to "Զրույցներ",
        "supportTitle" to "Աջակցություն",
        "supportSubtitle" to "Օպերատորները կապի մեջ են",
        "supportNoAgents" to "Այժմ ազատ օպերատոր չկա",
        "liveSection" to "Ակտիվ",
        "endedSection" to "Ավարտված",
        "empty" to "Զրույցներ դեռ չկան",
        "emptyHint" to "Նոր զրույցները կհայտնվեն այստեղ։",
        "error" to "Չհաջողվեց բեռնել զրույցները",
        "retry" to "Կրկնել",
        "liveBadge" to "Բաց է",
        "ownMessage" to "Դուք՝ {{text}}",
        "chatAction" to "Գրել",
        "callAction" to "Զանգել",
        "videoAction" to "Տեսազանգ",
    )

    /** Preferred language (`en`/`ru`/`es`/`ka`/`az`/`hy`), resolved as documented above. */
    fun resolveLocale(locale: String?): String {
        // Each step is tried only when the previous one yields null. A null, blank or unsupported
        // value falls through to the next step. Example: locale "fr-FR" normalizes to "fr", which
        // is unsupported. With a preferred locale of "ru-RU", the result is "ru". If every step
        // fails, the literal "en" is returned.
        return normalize(locale)
            ?: normalize(NativeCallL10n.preferredLocale)
            ?: normalize(Locale.getDefault().language)
            ?: "en"
    }

    /** Dictionary for [locale] layered over English; unknown locales get English alone. */
    fun dictionary(locale: String): Map<String, String> = when (locale) {
        "ru" -> en + ru
        "es" -> en + es
        "ka" -> en + ka
        "az" -> en + az
        "hy" -> en + hy
        else -> en
    }

    /** [dictionary] for [locale] plus non-blank explicit [overrides] on top. */
    fun merged(locale: String?, overrides: Map<String, String>?): Map<String, String> {
        // The locale is resolved before the lookup, so a raw value like "ES_mx" reaches dictionary
        // as "es".
        val base = dictionary(resolveLocale(locale))
        // Null or empty overrides return the layered dictionary as is, skipping the filter and a
        // further map copy.
        if (overrides == null || overrides.isEmpty()) return base
        // Blank or whitespace-only override values are dropped, so the built-in text stays. For
        // example, {"title" to " "} leaves "Chats" in place.
        val nonBlank = overrides.filterValues { !it.isBlank() }
        // Overrides win on clashing keys. Override keys absent from the dictionary are still added
        // to the result.
        return base + nonBlank
    }

    /**
     * Returns null rather than a default, so resolveLocale can chain candidates with the elvis
     * operator.
     */
    private fun normalize(value: String?): String? {
        // The value is trimmed, lowercased with Locale.ROOT and cut to its first two characters.
        // So " RU-ru" becomes "ru", "hye" becomes "hy", and an all-space string becomes "".
        // Locale.ROOT keeps lowercasing the same whatever the device locale is.
        val code = value?.trim()?.lowercase(Locale.ROOT)?.take(2)
        // An empty or one-letter code, or any other code not in supported, maps to null.
        return code?.takeIf { it in supported }
    }
}
