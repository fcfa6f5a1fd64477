/*
 * Tracks the ongoing native call by combining snapshots from NativeCallScreenStore with call state
 * reported by SozvCallRuntime. The first public query or addListener registers a store listener.
 * Store snapshots are cached per trimmed call id and recorded as a talk-start estimate. Changes
 * are pushed to registered listeners with the result of current(). Elapsed time comes from the
 * earliest start known to the host, the runtime or the local estimate.
 */
package one.sozv.chatkit.call

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

object NativeOngoingCall {
  @Volatile private var installed = false
  /**
   * Most recent snapshot from the store or replace; when the store clears, its call id decides
   * which cached entries to drop.
   */
  @Volatile private var last: NativeCallScreenSnapshot? = null
  private val mainHandler = Handler(Looper.getMainLooper())
  private val listeners = CopyOnWriteArraySet<(NativeCallScreenSnapshot?) -> Unit>()
  private val keptByCallId = ConcurrentHashMap<String, NativeCallScreenSnapshot>()
  /**
   * Inferred SystemClock.elapsedRealtime value, in milliseconds, at which talking began for each
   * call.
   */
  private val talkSinceByCallId = ConcurrentHashMap<String, Long>()

  private fun ensureInstalled() {
    if (installed) return
    installed = true
    NativeCallScreenStore.addListener { snapshot ->
      if (snapshot != null) {
        remember(snapshot)
        noteTalk(snapshot)
      } else {
        // Cached state is dropped only if the runtime no longer reports the call active; an
        // exception from hasActiveCall counts as inactive.
        last?.callId?.trim()
          ?.takeIf { callId -> !runCatching { SozvCallRuntime.hasActiveCall(callId) }.getOrDefault(false) }
          ?.let { callId ->
            talkSinceByCallId.remove(callId)
            keptByCallId.remove(callId)
          }
      }
      notifyListeners()
    }
  }

  private fun runtimeOwns(callId: String): Boolean =
    runCatching { SozvCallRuntime.activeCall?.optString("callId") == callId }.getOrDefault(false)

  private fun runtimeActiveCallId(): String? =
    runCatching {
      SozvCallRuntime.activeCall?.optString("callId")?.trim()?.takeIf { it.isNotEmpty() }
    }.getOrNull()

  private fun remember(snapshot: NativeCallScreenSnapshot) {
    last = snapshot
    val callId = snapshot.callId.trim()
    if (callId.isEmpty()) return
    keptByCallId[callId] = snapshot
    // Pruning keeps calls the runtime still reports active and the one just stored, so the map can
    // stay above 8 entries.
    if (keptByCallId.size > 8) {
      keptByCallId.keys
        .filter { key -> !SozvCallRuntime.hasActiveCall(key) && key != callId }
        .forEach { stale -> keptByCallId.remove(stale) }
    }
  }

  private fun runtimeSnapshot(): NativeCallScreenSnapshot? {
    val callId = runtimeActiveCallId() ?: return null
    // A cached snapshot wins over a fresh runtime snapshot, which is accepted only if its callId
    // equals the trimmed id exactly.
    keptByCallId[callId]?.let { return it }
    return runCatching { SozvCallRuntime.activeCallSnapshot() }.getOrNull()
      ?.takeIf { snapshot -> snapshot.callId == callId }
  }

  fun current(): NativeCallScreenSnapshot? {
    ensureInstalled()
    return NativeCallScreenStore.current() ?: runtimeSnapshot()
  }

  fun currentNativeMedia(): NativeCallScreenSnapshot? {
    ensureInstalled()
    val snapshot = NativeCallScreenStore.current()
    // The store snapshot is used only while the runtime's active call has the same id; if the
    // store shows call B while the runtime handles A, A's snapshot is returned.
    return if (snapshot != null && runtimeOwns(snapshot.callId)) snapshot else runtimeSnapshot()
  }

  fun addListener(listener: (NativeCallScreenSnapshot?) -> Unit) {
    ensureInstalled()
    listeners.add(listener)
  }

  fun removeListener(listener: (NativeCallScreenSnapshot?) -> Unit) {
    listeners.remove(listener)
  }

  // Only kept snapshots of calls not currently shown by the store are updated here.
  fun applyRuntimeUpdate(
    callId: String,
    connected: Boolean?,
    muted: Boolean?,
    speaker: Boolean?,
    isVideo: Boolean?,
    localVideo: Boolean?,
    remoteVideo: Boolean? = null,
  ) {
    val active = NativeCallScreenStore.current()
    if (active?.callId == callId) return
    val key = callId.trim()
    val base = keptByCallId[key] ?: return
    val next = base.copy(
      isConnected = connected ?: base.isConnected,
      isMuted = muted ?: base.isMuted,
      isSpeaker = speaker ?: base.isSpeaker,
      isVideo = isVideo ?: base.isVideo,
      isLocalVideoEnabled = localVideo ?: base.isLocalVideoEnabled,
      hasRemoteVideo = remoteVideo ?: base.hasRemoteVideo,
    )
    // Skipping here avoids notifying when every argument was null or matched the cached values.
    if (next == base) return
    keptByCallId[key] = next
    if (last?.callId == callId) last = next
    noteTalk(next)
    notifyListeners()
  }

  fun replace(snapshot: NativeCallScreenSnapshot) {
    ensureInstalled()
    remember(snapshot)
    // Posted to the main looper so listeners run on the main thread.
    mainHandler.post { notifyListeners() }
  }

  fun ended(callId: String) {
    talkSinceByCallId.remove(callId.trim())
    keptByCallId.remove(callId.trim())
    if (last?.callId == callId) last = null
    mainHandler.post { notifyListeners() }
  }

  private fun notifyListeners() {
    val snapshot = current()
    listeners.forEach { listener -> runCatching { listener(snapshot) } }
  }

  fun noteTalk(snapshot: NativeCallScreenSnapshot) {
    if (!snapshot.isConnected) return
    val callId = snapshot.callId.trim()
    if (callId.isEmpty()) return
    if (talkSinceByCallId.containsKey(callId)) return
    // Reaching 8 tracked calls clears every estimate rather than evicting one.
    if (talkSinceByCallId.size >= 8) talkSinceByCallId.clear()
    // With elapsedSeconds 30 at realtime 100000 ms, the start is 70000 ms.
    val inferredStartMs =
      SystemClock.elapsedRealtime() - (snapshot.elapsedSeconds.coerceAtLeast(0) * 1000L)
    talkSinceByCallId.putIfAbsent(callId, inferredStartMs)
  }

  fun talkSinceElapsedMs(callId: String): Long? {
    ensureInstalled()
    val id = callId.trim()
    // Null sources are skipped; if all three are null the result is null.
    return listOfNotNull(
      runCatching { SozvCallKit.host.activeSinceElapsedMs(id) }.getOrNull(),
      SozvCallRuntime.connectedSinceElapsedMs(id),
      talkSinceByCallId[id],
    ).minOrNull()
  }

  fun elapsedSeconds(snapshot: NativeCallScreenSnapshot): Int {
    noteTalk(snapshot)
    val talkSinceMs = talkSinceElapsedMs(snapshot.callId)
    if (talkSinceMs != null) {
      val nowMs = SystemClock.elapsedRealtime()
      // At 100000 ms with a start of 70000 ms this gives 30; a start in the future clamps to 0.
      return ((nowMs - talkSinceMs) / 1000L).toInt().coerceAtLeast(0)
    }
    return snapshot.elapsedSeconds
  }
}
