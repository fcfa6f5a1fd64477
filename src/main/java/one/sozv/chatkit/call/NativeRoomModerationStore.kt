/*
 * Keeps one moderation snapshot per call and overlays it onto call screen state. Each snapshot
 * holds muted entries, raised hands, the owner id and the local identity, keyed by the trimmed
 * call id. update parses a JSON payload and merges it with the previous snapshot under a shared
 * lock. apply reads that snapshot and rewrites participant flags, permissions and the local mute.
 * apply returns the state unchanged until update has stored something for that call id.
 */
package one.sozv.chatkit.call

import org.json.JSONArray
import org.json.JSONObject

object NativeRoomModerationStore {
    data class Entry(val userId: Long?, val peerId: String?)
    data class Snapshot(
        val muted: List<Entry> = emptyList(),
        val hands: List<Entry> = emptyList(),
        val ownerUserId: Long? = null,
        val localUserId: Long? = null,
        val localPeerId: String? = null
    ) {
        /**
         * Both ids must be known, positive and equal; a missing id on either side means not owner.
         */
        val isSelfOwner: Boolean get() = ownerUserId != null && localUserId != null && ownerUserId > 0 && ownerUserId == localUserId
        /**
         * Either a positive user id or a non-empty peer id is enough to match, e.g. entry (5,
         * null) matches user 5 with any peer id.
         */
        fun contains(entries: List<Entry>, userId: Long?, peerId: String?): Boolean =
            entries.any { entry ->
                (entry.userId != null && userId != null && entry.userId > 0 && entry.userId == userId) ||
                    (!entry.peerId.isNullOrEmpty() && entry.peerId == peerId)
            }
        /**
         * The owner is never reported as moderation-muted, even when listed in muted.
         */
        val isSelfMuted: Boolean get() = !isSelfOwner && contains(muted, localUserId, localPeerId)
        val isSelfHandRaised: Boolean get() = contains(hands, localUserId, localPeerId)
    }

    private val lock = Any()
    private val snapshots = linkedMapOf<String, Snapshot>()

    fun snapshot(callId: String): Snapshot? = synchronized(lock) { snapshots[callId.trim()] }

    fun clear(callId: String) {
        synchronized(lock) { snapshots.remove(callId.trim()) }
    }

    fun update(callId: String, payload: JSONObject, localUserId: Long?, localPeerId: String?): Snapshot {
        val key = callId.trim()
        synchronized(lock) {
            // muted and hands are replaced wholesale, so a missing array clears them, while owner
            // and local identity keep their previous values when absent, non-positive or empty.
            val previous = snapshots[key] ?: Snapshot()
            val next = previous.copy(
                muted = payload.optJSONArray("muted").entriesOf(),
                hands = payload.optJSONArray("hands").entriesOf(),
                ownerUserId = parseUserId(payload.opt("ownerUserId")) ?: previous.ownerUserId,
                localUserId = localUserId?.takeIf { it > 0 } ?: previous.localUserId,
                localPeerId = localPeerId?.takeIf { it.isNotEmpty() } ?: previous.localPeerId
            )
            snapshots[key] = next
            // Once the cache grows past its limit, only the current call is kept.
            if (snapshots.size > 16) {
                // Keys are copied into a list first, so the map is not modified while it is being
                // iterated.
                snapshots.keys.filterNot { it == key }.forEach { snapshots.remove(it) }
            }
            return next
        }
    }

    fun apply(state: NativeCallScreenSnapshot): NativeCallScreenSnapshot {
        val moderation = snapshot(state.callId) ?: return state
        val summaries = state.participantSummaries.map { summary ->
            val muted = moderation.contains(moderation.muted, summary.userId, summary.peerId)
            val hand = moderation.contains(moderation.hands, summary.userId, summary.peerId)
            summary.copy(
                isOwner = moderation.ownerUserId?.let { owner -> summary.userId?.takeIf { id -> id > 0 }?.let { id -> id == owner } } ?: summary.isOwner,
                moderationMuted = muted,
                handRaised = hand
            )
        }
        var meta = state.callMeta ?: NativeCallScreenMetaState()
        var organizer = state.isPublicRoomOrganizer
        // Permissions change only when both ids are known, e.g. owner 7 and local 7 gives
        // canModerate true and canRaiseHand false.
        if (moderation.ownerUserId != null && moderation.localUserId != null) {
            val isSelfOwner = moderation.isSelfOwner
            meta = meta.copy(
                canModerate = isSelfOwner,
                canRaiseHand = !isSelfOwner,
                canPromoteToGroup = if (isSelfOwner && !meta.isGroupCall && meta.promotedGroupName == null) true else meta.canPromoteToGroup
            )
            if (isSelfOwner) {
                organizer = true
            }
        }
        meta = meta.copy(
            selfHandRaised = moderation.isSelfHandRaised,
            selfModerationMuted = moderation.isSelfMuted
        )
        return state.copy(
            isMuted = state.isMuted || moderation.isSelfMuted,
            isPublicRoomOrganizer = organizer,
            participantSummaries = summaries,
            callMeta = meta
        )
    }

    private fun JSONArray?.entriesOf(): List<Entry> {
        val source = this ?: return emptyList()
        return buildList {
            for (index in 0 until source.length()) {
                val row = source.optJSONObject(index) ?: continue
                // A missing peerId and the literal string "null" are both stored as no peer id.
                add(Entry(parseUserId(row.opt("userId")), row.optString("peerId").trim().takeIf { it.isNotEmpty() && it != "null" }))
            }
        }
    }

    /**
     * Numbers are truncated to Long and strings are trimmed and parsed; zero, negative or
     * unparseable values give null, e.g. " 42 " gives 42 and "0" gives null.
     */
    private fun parseUserId(value: Any?): Long? =
        when (value) {
            is Number -> value.toLong()
            is String -> value.trim().toLongOrNull()
            else -> null
        }?.takeIf { it > 0 }
}
