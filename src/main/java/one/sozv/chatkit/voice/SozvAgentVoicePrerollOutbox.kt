package one.sozv.chatkit.voice

class SozvAgentVoicePrerollOutbox {
    /** One buffered message awaiting delivery. */
    class Item(val clientMessageId: String, val text: String) {
        var inFlight = false
            internal set
        var attempts = 0
            internal set
    }

    private val items = ArrayList<Item>()

    /** Whether the call has started. */
    var callStarted = false

    /** Whether the chat is joined; sending needs this and [callStarted]. */
    var chatJoined = false

    fun add(clientMessageId: String, text: String): Item {
        val item = Item(clientMessageId, text)
        items.add(item)
        return item
    }

    /**
     * The oldest item, if sending is allowed and it is not in flight; marks it
     * in flight and counts the attempt.
     */
    fun next(): Item? {
        if (!callStarted || !chatJoined) return null
        val item = items.firstOrNull() ?: return null
        // Only the head is offered. At most one item is in flight, and delivery follows add order.
        if (item.inFlight) return null
        item.inFlight = true
        item.attempts += 1
        return item
    }

    /**
     * Settles a send attempt. A rejected item stays queued while attempts
     * remain (returns true); otherwise it is removed and [accepted] is returned.
     */
    fun settle(item: Item, accepted: Boolean): Boolean {
        item.inFlight = false
        // Attempts are counted in next(). With MAX_ATTEMPTS 3, the third rejection drops the item
        // and returns false.
        return if (accepted || item.attempts >= MAX_ATTEMPTS) {
            items.remove(item)
            accepted
        } else {
            true
        }
    }

    /** Removes and returns every item that is not in flight. */
    fun drain(): List<Item> {
        // In-flight items stay queued so their pending settle() still finds them.
        val drained = items.filter { !it.inFlight }
        items.removeAll(drained.toSet())
        return drained
    }

    val pending: List<Item>
        get() = items.toList()

    /** Clears the call flags and returns in-flight items to idle. */
    fun resetCall() {
        callStarted = false
        chatJoined = false
        // Attempts are kept, so an item sent again still counts its earlier tries.
        for (item in items) item.inFlight = false
    }

    val isEmpty: Boolean
        get() = items.isEmpty()

    companion object {
        /** Total attempts per item before it is dropped. */
        const val MAX_ATTEMPTS = 3
    }
}
