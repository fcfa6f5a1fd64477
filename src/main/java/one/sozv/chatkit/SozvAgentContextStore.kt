/*
 * Holds one device-context JSON object and an optional agent id under a single lock, and pushes
 * significant changes to the newest registered Sender whose agent id matches. set stores a copy
 * and, when the change against lastSent is significant, notifies the throttle. The throttle either
 * fires at once or posts a delayed block, and firing only sets pendingFlush. flushIfPending then
 * checks again under the lock and calls emit outside it. markSent and takeForSend record sends
 * made elsewhere, moving lastSent and restarting the interval.
 */
package one.sozv.chatkit

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Контекст устройства для AI-агента в комнате. Хранит последний JSON-контекст,
 * привязанный к agentId, и с троттлингом (не чаще раза в [INTERVAL_MS])
 * отправляет существенные изменения последнему зарегистрированному [Sender],
 * для которого есть контекст.
 */
class SozvAgentContextStore(
    intervalMs: Long = INTERVAL_MS,
    now: () -> Long = { SystemClock.elapsedRealtime() },
    private val post: (Long, () -> Unit) -> Unit = { delay, block ->
        Handler(Looper.getMainLooper()).postDelayed({ block() }, delay)
    },
) {
    /**
     * Задаёт контекст (копию; пустой считается отсутствующим) и [agentId].
     * При существенном изменении и активном отправителе запускает троттл.
     */
    @Throws(JSONException::class)
    fun set(
        context: JSONObject?,
        agentId: String?,
    ) {
        synchronized(lock) {
            // A toString round trip makes the copy, so later edits to the caller's object do not
            // reach the store; null or an empty object clears the context, and the agent id is
            // replaced on every call as well.
            this.context = context?.takeIf { it.length() > 0 }?.let { JSONObject(it.toString()) }
            // A blank id becomes null, which contextForLocked treats as matching any requested
            // agent.
            this.agentId = agentId?.trim()?.takeIf { it.isNotEmpty() }
            val current = this.context
            // The comparison is with the last sent context, not the previous one, so small steps
            // add up: two 30 m moves in the same direction after a send give 60 m, which counts as
            // significant.
            if (current != null && activeSender() != null && isSignificant(lastSent, current)) {
                throttle.changed()
            }
        }
        // Runs outside the lock and emits only if the throttle fired synchronously and set
        // pendingFlush; a delayed fire flushes from its own posted block.
        flushIfPending()
    }

    fun contextFor(agentId: String?): JSONObject? = synchronized(lock) { contextForLocked(agentId) }

    /**
     * Отмечает текущий контекст как отправленный.
     */
    fun markSent() {
        synchronized(lock) {
            lastSent = context
            throttle.markSent()
        }
    }

    /**
     * Возвращает копию контекста для [agentId] и отмечает его отправленным;
     * null, если подходящего контекста нет.
     */
    fun takeForSend(agentId: String?): JSONObject? =
        synchronized(lock) {
            contextForLocked(agentId)?.apply {
                // lastSent takes the stored object, not the copy returned to the caller; apply
                // runs only when a context matched.
                lastSent = context
                throttle.markSent()
            }
        }

    /**
     * Регистрирует отправителя для авто-отправки контекста.
     */
    fun register(
        agentId: String,
        emit: (JSONObject) -> Unit,
    ): Sender {
        val sender = Sender(agentId, emit)
        synchronized(lock) {
            // Senders are kept in registration order, several may share an agent id, and
            // activeSender prefers the newest.
            senders.add(sender)
        }
        return sender
    }

    fun unregister(sender: Sender?) {
        if (sender == null) return
        synchronized(lock) {
            // Removal is by identity because Sender does not override equals; a sender that is not
            // in the list is ignored.
            senders.remove(sender)
        }
    }

    private fun flushIfPending() {
        val payload =
            synchronized(lock) {
                if (!pendingFlush) return@synchronized null
                // The flag is cleared before the checks, so a flush dropped here is retried only
                // after a new change comes through set.
                pendingFlush = false
                val sender = activeSender() ?: return@synchronized null
                val contextForSender = contextForLocked(sender.agentId) ?: return@synchronized null
                // Checked again because takeForSend or markSent may have updated lastSent between
                // the throttle firing and this flush.
                if (!isSignificant(lastSent, contextForSender)) {
                    return@synchronized null
                }
                lastSent = context
                Pair(sender, contextForSender)
            }
        // Отправка вне блокировки; ошибки отправителя игнорируются.
        payload?.let { (sender, payloadContext) ->
            runCatching { sender.emit(payloadContext) }
        }
    }

    private fun contextForLocked(agentId: String?): JSONObject? {
        val context = context ?: return null
        // A mismatch needs both ids to be non-null; a null on either side matches, so a context
        // without an agent id is offered to every sender.
        if (agentId != null &&
            this.agentId != null &&
            this.agentId != agentId
        ) {
            return null
        }
        return JSONObject(context.toString())
    }

    // Scans from the last registered sender backwards and returns the first whose agent id matches
    // the stored context; it is called only while lock is held.
    private fun activeSender(): Sender? = senders.asReversed().firstOrNull { contextForLocked(it.agentId) != null }

    private val lock = Any()
    private var context: JSONObject? = null
    private var agentId: String? = null
    private var lastSent: JSONObject? = null
    private var pendingFlush = false
    private val senders = mutableListOf<Sender>()
    private val throttle =
        SozvAgentContextThrottle(
            intervalMs,
            now,
            { delay, block ->
                post(delay) {
                    // The delayed block runs under the lock because it changes the throttle's
                    // scheduled flag and pendingFlush; the flush runs after the lock is released.
                    synchronized(lock) { block() }
                    flushIfPending()
                }
            },
            send = { pendingFlush = true },
        )

    class Sender(
        val agentId: String,
        internal val emit: (JSONObject) -> Unit,
    )

    companion object {
        val shared by lazy { SozvAgentContextStore() }

        const val MIN_DISTANCE_M = 50.0
        const val INTERVAL_MS = 10_000L
        const val EVENT = "agent_context"

        /**
         * Каноническая строка значения: ключи объектов отсортированы, числа
         * приведены к double. Используется для сравнения контекстов.
         */
        private fun canonical(value: Any?): String {
            val out = StringBuilder()
            canonical(value, out)
            return out.toString()
        }

        private fun canonical(
            value: Any?,
            out: StringBuilder,
        ) {
            when (value) {
                is JSONObject -> {
                    out.append('{')
                    // Sorted keys make the string independent of insertion order, and numbers are
                    // written as doubles, so {"a":1} and {"a":1.0} both give {"a":1.0,}.
                    for (key in value.keys().asSequence().sorted()) {
                        out.append(JSONObject.quote(key)).append(':')
                        canonical(value.opt(key), out)
                        out.append(',')
                    }
                    out.append('}')
                }
                is JSONArray -> {
                    out.append('[')
                    for (index in 0 until value.length()) {
                        canonical(value.opt(index), out)
                        out.append(',')
                    }
                    out.append(']')
                }
                is Number -> out.append(value.toDouble())
                is String -> out.append(JSONObject.quote(value))
                // A missing field (opt gives null) and an explicit JSON null both print null, so
                // the two compare equal.
                null, JSONObject.NULL -> out.append("null")
                else -> out.append(value.toString())
            }
        }

        // org.json put with a null value removes the key, so a null token is absent from the
        // payload.
        fun payload(
            roomToken: String?,
            participantToken: String?,
            context: JSONObject,
        ): JSONObject =
            JSONObject()
                .put("roomToken", roomToken)
                .put("participantToken", participantToken)
                .put("context", context)

        /**
         * Существенно ли изменился контекст: при известных координатах водителя —
         * смещение более [MIN_DISTANCE_M] или смена on_shift / battery_pct;
         * иначе — любое изменение канонической формы.
         */
        fun isSignificant(
            previous: JSONObject?,
            next: JSONObject,
        ): Boolean {
            if (previous == null) return true
            val oldDriver = previous.optJSONObject("driver")
            val newDriver = next.optJSONObject("driver")
            val oldCoord = coordinate(oldDriver)
            val newCoord = coordinate(newDriver)
            // Unless both sides have valid coordinates, a change anywhere in the object counts.
            if (oldCoord == null || newCoord == null) {
                return canonical(previous) != canonical(next)
            }
            val distance = distanceMeters(oldCoord.first, oldCoord.second, newCoord.first, newCoord.second)
            if (distance > MIN_DISTANCE_M) return true
            // When both sides have valid coordinates, only these two driver fields are compared
            // further; changes to other fields are not significant.
            for (field in listOf("on_shift", "battery_pct")) {
                val oldValue = canonical(oldDriver?.opt(field))
                val newValue = canonical(newDriver?.opt(field))
                if (oldValue != newValue) return true
            }
            return false
        }

        private fun coordinate(driver: JSONObject?): Pair<Double, Double>? {
            val latitude = number(driver?.opt("latitude")) ?: return null
            val longitude = number(driver?.opt("longitude")) ?: return null
            // Out-of-range values count as no coordinate, so isSignificant falls back to the full
            // canonical comparison.
            if (abs(latitude) > 90 || abs(longitude) > 180) return null
            return latitude to longitude
        }

        // A string may use a comma as the decimal separator, so "55,75" reads as 55.75; a
        // non-finite Number gives null.
        private fun number(raw: Any?): Double? =
            when (raw) {
                is Number -> raw.toDouble().takeIf { it.isFinite() }
                is String -> raw.trim().replace(',', '.').toDoubleOrNull()
                else -> null
            }

        // Haversine great-circle distance in meters: 0.001 degree of latitude gives 6371000 x
        // 0.00001745, about 111 m.
        fun distanceMeters(
            lat1: Double,
            lon1: Double,
            lat2: Double,
            lon2: Double,
        ): Double {
            val earthRadiusM = 6_371_000.0
            val deltaLatitude = Math.toRadians(lat2 - lat1)
            val deltaLongitude = Math.toRadians(lon2 - lon1)
            val a =
                sin(deltaLatitude / 2) * sin(deltaLatitude / 2) +
                    cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                    sin(deltaLongitude / 2) * sin(deltaLongitude / 2)
            // min clamps rounding error above 1.0, which would make asin return NaN.
            return 2 * earthRadiusM * asin(min(1.0, sqrt(a)))
        }
    }
}
