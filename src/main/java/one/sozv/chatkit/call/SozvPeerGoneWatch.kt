/*
 * Decides which departed peer is gone for good. left marks a peer once, back clears it, and
 * inbound notes when its packet count last changed. gone returns the first marked peer whose last
 * growth, or its leave time if later, lies quietMs or more in the past; e.g. left at 1000, growth
 * at 500, now 9000 gives gone.
 */
package one.sozv.chatkit.call

internal class SozvPeerGoneWatch(private val quietMs: Long = 8_000L) {
    private val leftAt = mutableMapOf<String, Long>()
    private val packets = mutableMapOf<String, Long>()
    private val growthAt = mutableMapOf<String, Long>()

    val watching: Boolean get() = leftAt.isNotEmpty()

    fun left(peerId: String, nowMs: Long) {
        if (peerId !in leftAt) leftAt[peerId] = nowMs
    }

    fun back(peerId: String) {
        leftAt.remove(peerId)
    }

    fun inbound(peerId: String, totalPackets: Long, nowMs: Long) {
        val previous = packets[peerId]
        packets[peerId] = totalPackets
        // The first sample only stores the count; growth is noted only when a later sample
        // differs.
        if (previous != null && totalPackets != previous) growthAt[peerId] = nowMs
    }

    // First peer that left and has had no inbound packet growth for quietMs.
    fun gone(nowMs: Long): String? =
        leftAt.entries.firstOrNull { (peerId, since) ->
            nowMs - (growthAt[peerId] ?: since).coerceAtLeast(since) >= quietMs
        }?.key
}
