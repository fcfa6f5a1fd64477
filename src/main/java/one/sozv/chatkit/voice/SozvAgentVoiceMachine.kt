/*
 * Event methods such as onLevels, onVoiceState and onTransport only change flags and timestamps,
 * and some of them queue effects. tick(now) closes a finished phrase, sets ready after a quiet
 * connected stretch, checks the idle timeouts and returns the queued effects. The phase is never
 * stored: phase(now) recomputes it from those fields in a fixed priority order, and publicState,
 * filler and the speaking-text readers build on it. Every method takes the caller's clock value,
 * so all timing assumes one monotonic time base.
 */
package one.sozv.chatkit.voice

/**
 * 来电界面的**纯状态机**：不碰 Android、不碰网络，只吃命令 + 给时钟。
 * 调用方传信号、按 [Effect] 干活；屏幕上出什么、何时接通、何时掉线，全写在这儿。
 *
 * 信号来源：
 * - 通话状态（`connected` / `ready`）
 * - 坐席 `voice_state` 命令（`listening` / `thinking` / `speaking`）与转写 `agent_line` 都是
 *   ready 证据
 * - 本地麦电平
 * - 通话音频电平 + 数据通道开合状态（掉线的来源）
 *
 * ### 相位（[phase]）
 *
 * - [Phase.IDLE] 用户没说过话
 * - [Phase.LISTEN] 用户说过了、这一句落定了
 * - [Phase.HEAR] 用户正在说话
 * - [Phase.THINK] 等坐席（或服务端报 `thinking`）
 * - [Phase.SPEAK] 坐席在说话
 * - [Phase.MUTE] 用户静音、没在说
 * - [Phase.OFF] 掉线或失败
 * - [Phase.ENDED]
 *
 * ### Ready
 *
 * 服务端 `ready`、坐席 `voice_state`、接通后的 `agent_line` 都会标记 ready；
 * 接通 [READY_SILENCE_MS] 后坐席近来没出声，也算 ready。
 */
class SozvAgentVoiceMachine(
  /** 起算点（通话开始时刻）。 */
  private val startedAtMs: Long,
  /** 多久无活动 → 收起。 */
  private val idleCollapseMs: Long = 60_000,
  /** 多久无活动 → 结束。 */
  private val idleEndMs: Long = 180_000,
) {

  /**
   * Event methods and tick both append effects, but only tick returns them. READY and
   * FIRST_AGENT_AUDIO can each occur once per machine. The idle effects can fire again after touch
   * resets their flags.
   */
  enum class Effect {
    /** 首次 ready（见类头 ready）。 */
    READY,

    /** 坐席第一次出声。 */
    FIRST_AGENT_AUDIO,

    /** 久无活动 → 收起。 */
    COLLAPSE_IDLE,

    /** 空闲超时 → 结束。 */
    END_IDLE,
  }

  /** 用户这句还在说。 */
  var humanSpeaking = false
    private set
  // 说完了还没回应。
  private var awaitingAgent = false
  /**
   * This is when the wait for the agent began; settlePhrase drops awaitingAgent once THINK_MAX_MS
   * has passed since then.
   */
  private var awaitingSince = 0L
  var exchanged = false   // 用户说过
    private set
  var muted = false
    private set
  /**
   * This is the last accepted voice_state word, or null before any has arrived. It is never
   * cleared, only replaced by the next valid voice_state.
   */
  var serverVoice: String? = null
    private set
  var serverText: String? = null
    private set
  var serverFull: String? = null
    private set

  // ready
  var ready = false
    private set
  /**
   * This records which signal set ready first: server, voice_state, agent_line or silence. Later
   * signals leave it unchanged.
   */
  var readyBy: String? = null
    private set
  /**
   * It is set only by the first markConnected, and tick measures READY_SILENCE_MS from it.
   */
  private var connectedAt = 0L
  private var hadAgentAudio = false

  var ended = false
    private set
  /**
   * Any non-null value forces OFF and FAILED and stops the idle timeouts; no code here clears it.
   */
  var failure: String? = null
    private set
  var connected = false
    private set

  // 掉线：数据通道本来就常有一下下的抖；只有**持续**断才是真的。
  private var transportUp = true
  /**
   * It is recorded only on the up-to-down edge, so repeated down reports do not push the grace
   * period back.
   */
  private var transportDownAt = 0L

  // idle
  private var idleCollapsed = false
  private var idleEnded = false

  // lastAgentAudioAt 为 -1 = 坐席从没出过声。
  private var lastHumanVoiceAt = 0L
  private var lastAgentAudioAt = -1L
  /**
   * It starts at startedAtMs and is moved forward by touch; tick compares its age against
   * idleCollapseMs and idleEndMs.
   */
  private var lastActivityAt: Long

  /** ready 之前用户是否已经开过口。 */
  private var heardBeforeReady = false

  /** 还没 ready、用户却已开口，且通话已开始 [CONNECTING_HINT_MS] → 提示「在连接…」。 */
  fun connectingHint(now: Long): Boolean =
    !ready && failure == null && (humanSpeaking || awaitingAgent || heardBeforeReady) &&
      now - startedAtMs >= CONNECTING_HINT_MS

  /**
   * Pending one-shot results, filled by markReady, onLevels and tick and drained only by tick.
   */
  private val effects = ArrayList<Effect>()

  init {
    lastActivityAt = startedAtMs
  }

  // ---- commands --------------------------------------------------------

  /** `voiceUi` 为 `call` 时用来电界面。 */
  fun shouldUseCallScreen(voiceUi: String?): Boolean = voiceUi?.trim()?.lowercase() == "call"

  /** 通话状态：`connected` 标记接通；`ready` 同时标记 ready。 */
  fun onCallState(state: String?, now: Long) {
    // Null or unknown states are ignored. A server ready also marks connected, so connectedAt is
    // set even if connected never arrived.
    when (state?.trim()?.lowercase()) {
      "connected" -> markConnected(now)
      "ready" -> { markConnected(now); markReady("server") }
    }
  }

  /** 媒体接通 → 标记接通。 */
  fun onMediaConnected(now: Long) = markConnected(now)

  /**
   * 坐席 `voice_state`：它此刻在想、在说还是在听，附带文字。每条都覆写上一条的 `text`/`full`。
   *
   * `full` 只在说话中保留（否则 null）。也是一条 ready 证据。
   */
  fun onVoiceState(state: String?, text: String?, now: Long, full: String? = null) {
    val s = state?.trim()?.lowercase()
    // Anything outside the whitelist returns before any field changes, so a bad command cannot
    // wipe the previous text.
    if (s == null || s !in SERVER_VOICE_STATES) return
    serverVoice = s
    serverVoiceAt = now
    // full 只在 speaking 时保留。
    serverText = text?.trim()?.takeIf { it.isNotEmpty() }
    serverFull = if (s == "speaking") full?.trim()?.takeIf { it.isNotEmpty() } else null
    touch(now)
    markConnected(now)
    markReady("voice_state")
    // A listening state leaves the user's current phrase alone; thinking or speaking closes it and
    // records an exchange.
    if (s != "listening") { // 这一句落定了
      humanSpeaking = false; awaitingAgent = false; exchanged = true
    }
  }

  /** 本地麦 + 通话音频电平。 */
  fun onLevels(me: Double, them: Double, now: Long) {
    // AGENT_LEVEL is compared strictly and HUMAN_LEVEL inclusively. For example, them = 0.12
    // counts as agent audio, and it then blocks the mic check below even if me is 0.5.
    val agentSpeaking = them > AGENT_LEVEL
    // 坐席出声：记首次出声，刷新活动时间。
    if (agentSpeaking) {
      if (!hadAgentAudio) { hadAgentAudio = true; effects += Effect.FIRST_AGENT_AUDIO }
      lastAgentAudioAt = now; awaitingAgent = false; touch(now)
    }
    // 用户说话只看麦电平：静音或坐席在出声时不算。
    if (!muted && !agentSpeaking && me >= HUMAN_LEVEL) {
      humanSpeaking = true; lastHumanVoiceAt = now; exchanged = true; awaitingAgent = false
      if (!ready) heardBeforeReady = true
      touch(now)
    }
    // This runs after the level update, so a loud sample refreshes lastHumanVoiceAt first, while a
    // quiet sample can end the phrase here without waiting for tick.
    settlePhrase(now)
  }

  /** 用户说话的离散信号。 */
  fun onHumanVoice(now: Long) {
    // Unlike onLevels, this skips the agent-audio check. The phrase still ends in settlePhrase
    // once PHRASE_END_MS passes with no further call.
    if (muted) return
    humanSpeaking = true; lastHumanVoiceAt = now; exchanged = true; awaitingAgent = false
    if (!ready) heardBeforeReady = true
    touch(now)
  }

  /** 坐席真的开口了（转写 agent_line）。接通后也是 ready 证据。 */
  fun onAgentLine(now: Long) {
    // Before the call is connected, the line still clears the wait and counts as activity, but it
    // does not set ready.
    awaitingAgent = false; touch(now); if (connected) markReady("agent_line")
  }

  /** 用户这句定型了（转写 user_line）。 */
  fun onUserLine(now: Long) { exchanged = true; touch(now) }

  /** 用户发了文字：等坐席回应。 */
  fun onUserText(now: Long) {
    // This starts a THINK wait at once; without a reply, settlePhrase clears it THINK_MAX_MS
    // later.
    exchanged = true; humanSpeaking = false; awaitingAgent = true; awaitingSince = now; touch(now)
  }

  /** 静音键。落下 → 这句停在这儿（HEAR 解除）。 */
  fun onMuted(value: Boolean) {
    muted = value
    // Unmuting does not restore humanSpeaking; a later voice sample must set it again.
    if (value) humanSpeaking = false
  }

  /** 数据通道开/合。 */
  fun onTransport(up: Boolean, now: Long) {
    // A transport-up signal clears the outage at once with no grace period; only the up-to-down
    // edge records a time.
    if (up) {
      transportUp = true
    } else if (transportUp) {
      transportUp = false
      transportDownAt = now
    }
  }

  fun onFailed(text: String) {
    failure = text
  }

  /**
   * This only sets a flag: phase becomes ENDED and tick stops the idle timeouts, but nothing else
   * is reset.
   */
  fun onEnded() { ended = true }

  /** 时钟推进。返回本次发生的一次性结果（见 [Effect]）。 */
  fun tick(now: Long): List<Effect> {
    // Settling first lets a phrase that ended between calls turn into an agent wait before ready
    // and idle are judged.
    settlePhrase(now)
    // 接通一段时间且坐席近来没出声 → 也算 ready。
    if (!ready && connected && now - connectedAt >= READY_SILENCE_MS &&
      (lastAgentAudioAt < 0 || now - lastAgentAudioAt >= READY_SILENCE_MS)) markReady("silence")
    // With the defaults, last activity at 10000 and a tick at 70000 give idle = 60000, which
    // queues COLLAPSE_IDLE once. END_IDLE follows at 190000 unless touch resets both flags first.
    if (!ended && failure == null) {
      val idle = now - lastActivityAt
      if (!idleCollapsed && idle >= idleCollapseMs) { idleCollapsed = true; effects += Effect.COLLAPSE_IDLE }
      if (!idleEnded && idle >= idleEndMs) { idleEnded = true; effects += Effect.END_IDLE }
    }
    // A copy is returned and the queue is cleared, so each queued effect is handed out once.
    return if (effects.isEmpty()) emptyList() else effects.toList().also { effects.clear() }
  }

  // ---- 相位派生 ----

  /** 当前相位，见类头表。 */
  fun phase(now: Long): Phase = when {
    // Order matters: an ended call outranks failure, and offline outranks any speaking or thinking
    // signal.
    ended -> Phase.ENDED
    failure != null || isOffline(now) -> Phase.OFF
    // Server speaking counts only after ready, but audible agent audio on the next line counts
    // even before ready.
    ready && serverVoice == "speaking" -> Phase.SPEAK
    agentAudible(now) -> Phase.SPEAK
    // ready 之后服务端状态决定相位。
    ready && serverVoice != null -> if (serverVoice == "thinking" && now - serverVoiceAt < THINK_MAX_MS) Phase.THINK else listenPhase()
    ready && awaitingAgent -> Phase.THINK
    else -> listenPhase()
  }

  /** 坐席最近 [AGENT_HOLD_MS] 内出过声吗。 */
  private fun agentAudible(now: Long) =
    lastAgentAudioAt >= 0 && now - lastAgentAudioAt < AGENT_HOLD_MS

  /** 用户在说 → HEAR；静音 → MUTE；说过 → LISTEN；否则 IDLE。 */
  private fun listenPhase(): Phase = when {
    // Muting clears humanSpeaking, and both voice inputs are ignored while muted, so HEAR and MUTE
    // never overlap.
    humanSpeaking -> Phase.HEAR
    muted -> Phase.MUTE
    exchanged -> Phase.LISTEN
    else -> Phase.IDLE
  }

  /**
   * This is the time of the last accepted voice_state; phase uses it to cap THINK at THINK_MAX_MS.
   */
  private var serverVoiceAt = 0L

  // ---- 对外状态 ----

  fun publicState(now: Long): SozvAgentVoiceState = stateFor(phase(now))

  /**
   * IDLE, LISTEN and HEAR all map to LISTENING. OFF becomes FAILED when failure is set and
   * RECONNECTING otherwise.
   */
  private fun stateFor(p: Phase): SozvAgentVoiceState = when (p) {
    Phase.IDLE, Phase.LISTEN, Phase.HEAR -> SozvAgentVoiceState.LISTENING
    Phase.THINK -> SozvAgentVoiceState.THINKING
    Phase.SPEAK -> SozvAgentVoiceState.SPEAKING
    Phase.MUTE -> SozvAgentVoiceState.MUTED
    Phase.OFF -> if (failure != null) SozvAgentVoiceState.FAILED else SozvAgentVoiceState.RECONNECTING
    Phase.ENDED -> SozvAgentVoiceState.ENDED
  }

  enum class Phase { IDLE, LISTEN, HEAR, THINK, SPEAK, MUTE, OFF, ENDED }

  companion object {
    /** 用户发声的麦电平阈值。 */
    const val HUMAN_LEVEL = 0.15
    /** 坐席出声的通话音频电平阈值。 */
    const val AGENT_LEVEL = 0.1
    /** 麦电平静默这么久才判「说完了」。 */
    const val PHRASE_END_MS = 700L
    /** 坐席出声后这么久内仍算在说。 */
    const val AGENT_HOLD_MS = 700L
    /** THINK 最长持续这么久。 */
    const val THINK_MAX_MS = 8_000L

    /** 接通后坐席这么久没出声 → 也算 ready。 */
    const val READY_SILENCE_MS = 3_000L

    /** 一直没接通、没 ready、用户也没在说，超过这么久 → 掉线。 */
    const val NOT_READY_OFFLINE_MS = 15_000L

    /** 数据通道断开持续这么久 → 掉线。 */
    const val TRANSPORT_OFFLINE_MS = 3_000L

    /** 通话开始这么久还没 ready、用户却已开口 → 提示「在连接…」。 */
    const val CONNECTING_HINT_MS = 1_500L

    /** 服务端相位词表白名单——之外一律丢掉。 */
    val SERVER_VOICE_STATES = setOf("listening", "thinking", "speaking")
  }

  /**
   * For example, if the transport drops at 5000, the machine is not offline at 7999 and is offline
   * at 8000. A call that never connected or became ready goes offline at startedAtMs + 15000
   * unless the user is mid-phrase.
   */
  fun isOffline(now: Long): Boolean {
    // 传输断了 + 超了宽容期 → 掉线
    if (!transportUp && now - transportDownAt >= TRANSPORT_OFFLINE_MS) return true
    // 迟迟没接通也算掉线
    return !ready && !connected &&
        !humanSpeaking && now - startedAtMs >= NOT_READY_OFFLINE_MS
  }

  // ---- 派生小读数 ----

  /** 仅在坐席正说时回服务端文字，别处 null。 */
  fun speakingText(): String? = if (serverVoice == "speaking") serverText else null
  /** 仅在坐席正说时回完整文字，别处 null。 */
  fun speakingFull(): String? = if (serverVoice == "speaking") serverFull else null
  /** 坐席在想时的 filler——THINK 才露 `serverText`，别处 null。 */
  fun filler(now: Long): String? =
    if (phase(now) == Phase.THINK && serverVoice == "thinking") serverText else null

  /**
   * Only the first call records connectedAt and counts as activity.
   */
  private fun markConnected(now: Long) {
    if (!connected) { connected = true; connectedAt = now; touch(now) }
  }

  /**
   * The guard queues READY once and keeps the first source in readyBy.
   */
  private fun markReady(by: String) {
    if (ready) return
    ready = true; readyBy = by; effects += Effect.READY
  }

  /**
   * For example, with the last voice at 1000, a call at 1700 ends the phrase and starts the wait;
   * with no reply, the wait clears at 9700.
   */
  private fun settlePhrase(now: Long) {
    // 麦电平静默够久 → 这句说完了，等坐席回应。
    if (humanSpeaking && now - lastHumanVoiceAt >= PHRASE_END_MS) {
      humanSpeaking = false; awaitingAgent = true; awaitingSince = now
    }
    // 坐席长时间不开口就别一直 THINK——过时自解除，落回 LISTEN。
    if (awaitingAgent && now - awaitingSince >= THINK_MAX_MS) { awaitingAgent = false }
  }

  /** 刷新活动时间，重置 idle 状态。 */
  private fun touch(now: Long) {
    lastActivityAt = now
    // Resetting both flags lets COLLAPSE_IDLE and END_IDLE fire again after the next quiet
    // stretch.
    idleCollapsed = false; idleEnded = false
  }
}
