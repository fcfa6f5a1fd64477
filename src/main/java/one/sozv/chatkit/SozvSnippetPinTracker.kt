package one.sozv.chatkit

/** Remembers the order in which senders' fresh pins first appeared, and
 * picks the sender whose pin was added most recently. */
class SozvSnippetPinTracker {
    // sender -> the order of their first known pin among current members
    private val order = LinkedHashMap<Long, Long>()
    private var seq = 0L

    /** [entries] is (sender, has fresh location). Returns the sender whose
     * pin was added most recently, or null when no sender is fresh. */
    fun update(entries: List<Pair<Long, Boolean>>): Long? {
        val current = entries.filter { (_, fresh) -> fresh }.map { it.first }.toSet()
        // senders that are no longer fresh are forgotten, so a later pin
        // from them counts as new
        order.keys.retainAll(current)
        for ((sender, fresh) in entries) {
            if (fresh && sender !in order) {
                // seq only grows and clear() keeps it, so numbers are never reused. New senders in
                // one call are numbered in list order, so the last one wins.
                order[sender] = ++seq
            }
        }
        // Null when no sender is fresh.
        return order.entries.maxByOrNull { it.value }?.key
    }

    fun clear() {
        order.clear()
    }
}
