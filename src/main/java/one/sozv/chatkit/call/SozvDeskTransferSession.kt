/*
 * Keeps one room's desk-transfer state: whether transfers are available, the targets, the ringing
 * transfer and where the call moved. load, start and cancel send requests through request, which
 * settles each ack exactly once. onState and onTransferred apply incoming server events. Every
 * change calls changed, which posts onChanged through main, and caller callbacks are also run
 * through main. The fields are volatile because ack callbacks may arrive on other threads.
 */
package one.sozv.chatkit.call

import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

internal class SozvDeskTransferSession(
    val roomToken: String,
    val locale: String?,
    private val emitWithAck: (String, JSONObject, (JSONObject?) -> Unit) -> Boolean,
    private val onChanged: () -> Unit,
    private val notify: (String) -> Unit,
    private val main: ((() -> Unit)) -> Unit = defaultMain,
    private val later: (Long, () -> Unit) -> Unit = defaultLater,
    private val ackTimeoutMs: Long = 6_000L,
) {
    @Volatile
    var available = false
        private set

    @Volatile
    var loading = false
        private set

    @Volatile
    var targets: List<SozvDeskTransferTarget> = emptyList()
        private set

    @Volatile
    var transfer: SozvDeskTransferState? = null
        private set

    /** Where the call was moved to once it has been transferred. */
    @Volatile
    var movedTo: String? = null
        private set

    /**
     * This is true only after a successful load that returned at least one target.
     */
    val hasTargets: Boolean
        get() = available && targets.isNotEmpty()

    fun load(done: ((Boolean) -> Unit)? = null) {
        loading = true
        changed()
        // Any failure, timeout included, marks transfers unavailable and clears the targets.
        request(SozvDeskTransferProtocol.payload(roomToken, "targets")) { ack ->
            loading = false
            if (SozvDeskTransferProtocol.error(ack) == null) {
                available = true
                targets = SozvDeskTransferProtocol.targets(ack?.optJSONArray("targets"))
                // Only a ringing transfer from the ack is adopted; otherwise the current one is
                // kept.
                SozvDeskTransferProtocol.transfer(ack?.optJSONObject("transfer"))?.let { live ->
                    if (live.isRinging) transfer = live
                }
            } else {
                available = false
                targets = emptyList()
            }
            changed()
            // The value of available is read when the posted block runs.
            done?.let { finish -> main { finish(available) } }
        }
    }

    fun start(target: SozvDeskTransferTarget, done: (String?) -> Unit) {
        request(SozvDeskTransferProtocol.startPayload(roomToken, target.id)) { ack ->
            val error = SozvDeskTransferProtocol.error(ack)
            if (error == null) {
                val started = SozvDeskTransferProtocol.transfer(ack?.optJSONObject("transfer"))
                // There is no announcement here, because the caller learns the result through
                // done.
                if (started != null) apply(started, announce = false)
                else changed()
            }
            // done is always called on main, with the localized error text or null on success.
            main { done(error?.let { SozvDeskTransferText.error(it, locale) }) }
        }
    }

    fun cancel() {
        // The transfer is cleared before the server answers, and the cancel ack is ignored.
        val live = transfer ?: return
        transfer = null
        changed()
        request(SozvDeskTransferProtocol.cancelPayload(roomToken, live.id)) { _ -> }
    }

    fun onState(payload: JSONObject?) {
        SozvDeskTransferProtocol.transfer(payload?.optJSONObject("transfer"))?.let { apply(it, announce = true) }
    }

    fun onTransferred(payload: JSONObject?) {
        // Without a usable destination, the generic text for a null kind is used.
        movedTo = SozvDeskTransferProtocol.transferredLabel(payload, locale)
            ?: SozvDeskTransferText.kind(null, locale)
        transfer = null
        changed()
    }

    private fun apply(next: SozvDeskTransferState, announce: Boolean) {
        // A late transition from an earlier hand-off could yank a live ringing card away; only
        // accept one for the transfer the user still sees, or a new ringing one.
        val current = transfer
        // For example, while "a" rings, a late "answered" event for "b" is ignored, but a ringing
        // "b" replaces "a".
        if (current != null && current.id != next.id && !next.isRinging) return
        // A non-ringing state for the current transfer ends it.
        transfer = if (next.isRinging) next else null
        changed()
        if (announce) SozvDeskTransferText.outcome(next, locale)?.let { line -> main { notify(line) } }
    }

    private fun request(payload: JSONObject, onAck: (JSONObject?) -> Unit) {
        val settled = AtomicBoolean(false)
        // compareAndSet lets only the first of ack, failure or timeout reach onAck.
        val settle = { ack: JSONObject? -> if (settled.compareAndSet(false, true)) onAck(ack) }

        // The ack is handled once: when it arrives, when the emit fails, or on timeout.
        if (!emitWithAck(SozvDeskTransferProtocol.EVENT_ACTION, payload, settle)) {
            // A refused emit settles at once with null, which error reports as "timeout", and no
            // timer is set.
            settle(null)
            return
        }
        // The timer always fires; if the ack came first, the timer's settle does nothing.
        later(ackTimeoutMs) { settle(null) }
    }

    private fun changed() {
        // Failures of the listener are swallowed.
        main { runCatching(onChanged) }
    }

    private companion object {
        /**
         * The defaults run blocks on the main looper, either at once or after delayMs.
         */
        val handler: Handler by lazy { Handler(Looper.getMainLooper()) }
        val defaultMain: (() -> Unit) -> Unit = { handler.post { it() } }
        val defaultLater: (Long, () -> Unit) -> Unit = { delayMs, block -> handler.postDelayed({ block() }, delayMs) }
    }
}
