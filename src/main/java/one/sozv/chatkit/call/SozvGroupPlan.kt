package one.sozv.chatkit.call

/**
 * Сборка и класс состояния комнаты — чистый Kotlin без Android.
 */
internal object SozvGroupPlan {

    fun isHeld(state: SozvGroupState?, peer: String?): Boolean {
        val participant = state?.participant(peer)
        // A hold flag on someone who is not joined, or on an unknown or null peer, never counts.
        return participant != null && participant.status == "joined" && participant.hold
    }

    /**
     * Учитывает и мой hold, и hold того, кого я слышу. Один признак на двоих.
     */
    fun silenced(state: SozvGroupState?, me: String?, peer: String): Boolean {
        return isHeld(state, me) || isHeld(state, peer)
    }

    /** Все участники в эфире, кроме меня. */
    fun othersInCall(state: SozvGroupState?, me: String?): List<SozvGroupParticipant> {
        return state?.participants.orEmpty().filter { it.status == "joined" && it.peer != me }
    }

    /**
     * Звонок держится, если в эфире есть гость, либо я сам гость и в эфире есть кто-то ещё.
     */
    fun keepsCall(state: SozvGroupState?, me: String?): Boolean {
        if (state == null || !state.active) return false
        val others = othersInCall(state, me)
        if (others.any { it.role == "guest" }) return true
        return (me?.startsWith("g") == true) && others.isNotEmpty()
    }

    /** RTC-роль для второго участника; между не-гостями — `remote`. */
    fun runtimePeer(peer: String, me: String?): String? {
        if (peer == me) return null
        if (peer.startsWith("g")) return peer
        if (me?.startsWith("g") == true) return peer
        return "remote"
    }

    /**
     * `remote` переводится в caller/callee по моей роли, остальные адреса не меняются.
     */
    fun serverPeer(runtimePeer: String, myRole: String): String {
        if (runtimePeer != "remote") return runtimePeer
        // Any role other than "caller", including an empty or unknown one, maps `remote` to
        // "caller".
        return if (myRole == "caller") "callee" else "caller"
    }

    fun guestsToClose(state: SozvGroupState, open: Collection<String>): List<String> {
        // Open guest addresses the room does not know are closed as well, because a null status is
        // not "joined". Non-guest addresses are never returned.
        return open.filter { it.startsWith("g") && state.participant(it)?.status != "joined" }
    }

    fun canModerate(state: SozvGroupState?, me: String?, seatKind: String?): Boolean {
        val own = state?.participant(me)
        // Organizers can always moderate. Otherwise the seat kind from the room wins, and seatKind
        // is used only when the room has no kind for me.
        return own?.organizer == true || (own?.kind ?: seatKind) == "desk"
    }

    /**
     * Передача звонка — отдельное разрешение, не просто `organizer`: только со стола (`desk`).
     */
    fun canTransfer(state: SozvGroupState?, me: String?, seatKind: String?): Boolean {
        return (state?.participant(me)?.kind ?: seatKind) == "desk"
    }

    /** Незачем просить добавить в уже полную комнату. */
    fun canAdd(state: SozvGroupState?, me: String?, seatKind: String?): Boolean {
        val inTheCall = state != null && state.participant(me)?.kind != null
        return (inTheCall || seatKind != null) && activeCount(state) < (state?.limit ?: 4)
    }

    fun activeCount(state: SozvGroupState?): Int {
        // With no state, or an inactive one, this counts as 2, so canAdd with no state compares 2
        // < 4 and allows adding.
        return state?.takeIf { it.active }?.participants?.count { it.isActive } ?: 2
    }

    /** Участники для списка: без удалённых и вышедших, кроме меня и передавших звонок. */
    fun visible(state: SozvGroupState, me: String?): List<SozvGroupParticipant> {
        return state.participants.filter { p ->
            if (p.status == "removed") return@filter false
            // Anyone who left for another reason is hidden.
            if (p.status == "left") return@filter p.peer == me || p.endReason == "transferred"
            true
        }
    }

    enum class Tone { OK, RING, BAD, MUTED }

    /**
     * Короткая метка статуса участника и её цвет.
     */
    fun status(p: SozvGroupParticipant, isSelf: Boolean, link: String?, locale: String?): Pair<String, Tone> {
        val ru = SozvGroupText.ru(locale)
        when (p.status) {
            "left" -> return (if (p.endReason == "transferred") {
                if (ru) "передал звонок" else "transferred"
            } else if (ru) "вышел" else "left") to Tone.MUTED
            "no_answer" -> return (if (ru) "не ответил" else "no answer") to Tone.BAD
            "declined" -> return (if (ru) "отклонил" else "declined") to Tone.BAD
            "removed" -> return (if (ru) "отключён" else "removed") to Tone.MUTED
            "invited" -> return (if (p.transfer) {
                if (ru) "переводим…" else "transferring…"
            } else if (ru) "звоним…" else "calling…") to Tone.RING
        }
        // The non-joined statuses return above, so hold is shown only for joined or unknown
        // statuses. Hold also comes before the "you" label, so my own hold shows as "on hold".
        if (p.hold) return (if (ru) "удержание" else "on hold") to Tone.RING
        if (isSelf) return (if (ru) "вы" else "you") to Tone.MUTED
        return if (link == "failed" || link == "disconnected") {
            (if (ru) "нет связи" else "no connection") to Tone.BAD
        } else {
            (if (ru) "на линии" else "on the line") to Tone.OK
        }
    }

    /**
     * Что показывать на кнопке «добавить» — `null`, если показывать нечего.
     */
    fun badge(state: SozvGroupState?, me: String?, seatKind: String?, locale: String?): SozvGroupBadge? {
        val ru = SozvGroupText.ru(locale)
        val active = state != null && state.active
        // An active room always gets a badge, even when it is full.
        if (!active && !canAdd(state, me, seatKind)) return null
        // This count includes me, unlike `others`.
        val joined = if (active) state?.participants?.count { it.status == "joined" } ?: 0 else 0
        val others = if (active) othersInCall(state, me) else emptyList()
        return SozvGroupBadge(
            summary = if (active) SozvGroupText.people(joined, locale) else null,
            initials = others.take(3).map { SozvGroupText.initials(it.name) },
            holdText = if (isHeld(state, me)) {
                if (ru) "Подождите, соединяю" else "Please hold, connecting"
            } else {
                null
            },
            buttonLabel = if (active) {
                if (ru) "Участники разговора" else "Participants"
            } else {
                if (ru) "Добавить в разговор" else "Add to call"
            },
        )
    }
}
