/*
 * Produces the user-facing text for call transfers: each function returns a Russian or English
 * string chosen by ru, which hands the locale decision to SozvGroupText.ru. Status and error codes
 * are mapped with when expressions, and unknown values get a generic fallback or, in outcome,
 * null. subtitle reuses kind and adds a presence word only when presence is known. None of the
 * functions keep state, so they can be called in any order.
 */
package one.sozv.chatkit.call

/**
 * UI text for call transfers, in Russian or English depending on the locale.
 */
object SozvDeskTransferText {

    private fun ru(locale: String?): Boolean = SozvGroupText.ru(locale)

    fun section(locale: String?): String = if (ru(locale)) "Мои устройства" else "My devices"

    fun entry(locale: String?): String = if (ru(locale)) "Перевести на…" else "Transfer to…"

    fun cancel(locale: String?): String = if (ru(locale)) "Отменить" else "Cancel"

    fun action(locale: String?): String = if (ru(locale)) "Перевести" else "Transfer"

    fun ringing(label: String, locale: String?): String =
        if (ru(locale)) "Звоним на $label…" else "Calling $label…"

    fun transferred(locale: String?): String =
        if (ru(locale)) "Разговор переведён" else "Call transferred"

    fun transferredTo(label: String, locale: String?): String =
        if (ru(locale)) "Разговор переведён на $label" else "Call transferred to $label"

    /**
     * Line describing how a transfer ended (declined, no answer or failed);
     * null for any other status.
     */
    fun outcome(state: SozvDeskTransferState, locale: String?): String? {
        // A blank or whitespace-only label falls back to a generic device word, so outcome lines
        // never open with an empty name.
        val name = state.targetLabel.ifBlank { if (ru(locale)) "Устройство" else "The device" }
        val r = ru(locale)
        // A status such as "ringing" matches no branch and returns null, so callers show no
        // outcome line for it.
        return when (state.status) {
            "declined" -> if (r) "$name отклонил — разговор у вас" else "$name declined — the call stays with you"
            "no_answer" -> if (r) "$name не ответил — разговор у вас" else "$name did not answer — the call stays with you"
            "failed" -> if (r) "Не удалось перевести на $name" else "Couldn't transfer to $name"
            else -> null
        }
    }

    /** Device row subtitle: kind plus "online"/"offline" words when presence is known. */
    fun subtitle(target: SozvDeskTransferTarget, locale: String?): String {
        val r = ru(locale)
        val kindLabel = kind(target.kind, locale)
        // An unknown presence (null) adds nothing, so the subtitle is then just the kind word.
        val presence = when (target.online) {
            true -> if (r) "на связи" else "online"
            false -> if (r) "не в сети" else "offline"
            null -> null
        }
        // kind never returns null, so the subtitle always starts with it; for example, kind
        // "phone" with online false in English gives "IP phone · offline".
        return listOfNotNull(kindLabel, presence).joinToString(" · ")
    }

    /**
     * A null kind and any unrecognised kind both get the generic device word.
     */
    fun kind(kind: String?, locale: String?): String = when (kind) {
        "browser" -> if (ru(locale)) "браузер" else "browser"
        "app" -> if (ru(locale)) "приложение Созвона" else "Sozv app"
        "phone" -> if (ru(locale)) "IP-телефон" else "IP phone"
        else -> if (ru(locale)) "устройство" else "device"
    }

    /**
     * Message for a transfer error code; unknown or missing codes get a
     * generic message.
     */
    fun error(code: String?, locale: String?): String {
        val r = ru(locale)
        // Codes are matched exactly, and a null code reaches the else branch like any unknown one.
        return when (code) {
            "target_unreachable" -> if (r) "Не удалось позвонить на устройство" else "Couldn't reach the device"
            "target_unavailable" -> if (r) "Это устройство сейчас недоступно" else "This device is not available"
            "transfer_pending" -> if (r) "Перевод уже идёт" else "A transfer is already in progress"
            "group_active" -> if (r) "В разговоре втроём перевести на своё устройство нельзя" else "Not available in a group call"
            "not_holder", "not_in_call" -> if (r) "Разговор сейчас не на этом устройстве" else "The call is not on this device"
            "call_ended" -> if (r) "Разговор уже закончился" else "The call has already ended"
            "timeout" -> if (r) "Сервер не ответил — попробуйте ещё раз" else "The server did not answer, try again"
            else -> if (r) "Не получилось перевести, попробуйте ещё раз" else "Couldn't transfer, try again"
        }
    }
}
