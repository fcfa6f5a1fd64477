/*
 * Bridges a JavaScript app to the native chat, call, incoming-call and agent-voice features,
 * turning JSON strings from JS into argument objects and native callbacks back into device events.
 * Each React method parses its JSON with the shared parse, text and flag helpers, then mostly
 * hands work to the UI thread and settles the promise there. Native events go out through one of
 * two channels: emit sends "sozvChatAction" with an "action" key, and emitVoice sends
 * "onAgentVoiceEvent" with a "type" key. The module registers itself as the chat delegate and as
 * the incoming-call emitter, which are shared objects, so the most recently built module receives
 * those callbacks.
 */
package one.sozv.rn

import android.content.Context
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import one.sozv.chatkit.SozvAgentSnippetEvent
import one.sozv.chatkit.SozvChatAgent
import one.sozv.chatkit.SozvChatArgs
import one.sozv.chatkit.SozvChatDelegate
import one.sozv.chatkit.SozvChatInitialAction
import one.sozv.chatkit.SozvChatKit
import one.sozv.chatkit.SozvChatPreviousMessage
import one.sozv.chatkit.SozvChatSendError
import one.sozv.chatkit.SozvChatSendListener
import one.sozv.chatkit.SozvChatSendResult
import one.sozv.chatkit.SozvHostCallStrip
import one.sozv.chatkit.SozvSnippetAction
import one.sozv.chatkit.call.SozvTenantCall
import one.sozv.chatkit.call.SozvTenantCallArgs
import one.sozv.chatkit.voice.SozvAgentVoice
import one.sozv.chatkit.voice.SozvAgentVoiceListener
import one.sozv.chatkit.voice.SozvAgentVoiceOptions
import one.sozv.chatkit.voice.SozvAgentVoiceState
import org.json.JSONArray
import org.json.JSONObject

class SozvChatModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context),
  SozvChatDelegate {
  /**
   * Kept in a field so that invalidate can remove the same listener instance that init added.
   */
  private val stripInsetListener =
    SozvHostCallStrip.InsetListener { px ->
      emit("minimized_strip", JSONObject().put("inset", toDp(px)))
    }

  /**
   * The call install is posted to the UI thread, while the incoming-call setup runs on whatever
   * thread builds the module. The emitter and chatDelegate assignments overwrite any values set by
   * an earlier module instance.
   */
  init {
    UiThreadUtil.runOnUiThread { SozvTenantCall.install(context.applicationContext) }
    SozvIncomingCalls.install(context.applicationContext)
    SozvIncomingCalls.noteActivity(context.currentActivity)
    SozvIncomingCalls.emitter = { action, payload -> emit(action, payload) }
    SozvIncomingCalls.chatDelegate = this
    // Изменения высоты стрипа звонка переправляем в JS.
    SozvHostCallStrip.addInsetListener(stripInsetListener)
  }

  /**
   * Converts pixels to density-independent units for JS. For example, 84 px at density 2.625 gives
   * 32.0.
   */
  private fun toDp(px: Int): Double = px.toDouble() / context.resources.displayMetrics.density

  /**
   * Detaches the strip listener when React tears the module down, so a stale module is no longer
   * called.
   */
  override fun invalidate() {
    SozvHostCallStrip.removeInsetListener(stripInsetListener)
    super.invalidate()
  }

  @ReactMethod
  fun getMinimizedStripInset(promise: Promise) {
    promise.resolve(toDp(SozvHostCallStrip.insetPx))
  }

  override fun getName(): String = "SozvChat"

  /**
   * Exposed to JS as a static constant when the module loads, so feature checks do not need a
   * round trip.
   */
  override fun getConstants(): Map<String, Any> =
    mapOf(
      "hasAgentQuickBar" to true,
    )

  @ReactMethod
  fun isAvailable(promise: Promise) = promise.resolve(true)

  /**
   * Rejects only when the JSON is malformed or when chatId or apiBaseUrl is missing. Every other
   * field is optional.
   */
  @ReactMethod
  fun present(argsJson: String, promise: Promise) {
    val json = parse(argsJson)
    if (json == null) {
      promise.reject("sozv_chat_bad_args", "Аргументы экрана не разобрались")
      return
    }
    val chatId = text(json, "chatId")
    val apiBaseUrl = text(json, "apiBaseUrl")
    if (chatId == null || apiBaseUrl == null) {
      promise.reject("sozv_chat_bad_args", "Нет chatId или apiBaseUrl")
      return
    }
    // Missing user ids default to 1 for the current user and 2 for the contact. socketUrl falls
    // back to apiBaseUrl.
    val args =
      SozvChatArgs(
        chatId = chatId,
        apiBaseUrl = apiBaseUrl,
        socketUrl = text(json, "socketUrl") ?: apiBaseUrl,
        currentUserId = json.optLong("currentUserId", 1L),
        contactUserId = json.optLong("contactUserId", 2L),
        contactName = text(json, "contactName"),
        contactAvatarUrl = text(json, "contactAvatarUrl"),
        contextLabel = text(json, "contextLabel"),
        chatKind = text(json, "chatKind"),
        locale = text(json, "locale"),
        callsEnabled = flag(json, "callsEnabled"),
        isDarkTheme = flag(json, "isDarkTheme"),
        roomToken = text(json, "roomToken"),
        participantToken = text(json, "participantToken"),
        reactionsEnabled = flag(json, "reactionsEnabled"),
        pinsEnabled = flag(json, "pinsEnabled"),
        secureTasksEnabled = flag(json, "secureTasksEnabled"),
        messageActionsEnabled = flag(json, "messageActionsEnabled"),
        agent = SozvChatAgent.fromJson(json.optJSONObject("agent")),
        initialAction = SozvChatInitialAction.fromJson(json.optJSONObject("initialAction")),
        closed = flag(json, "closed"),
        closedActions =
          json.optJSONArray("closedActions")?.let { array ->
            (0 until array.length()).mapNotNull { array.optString(it).takeIf { v -> v.isNotBlank() } }
          },
        previousChatId = text(json, "previousChatId"),
        closedRating = if (json.has("closedRating") && !json.isNull("closedRating")) json.optInt("closedRating").takeIf { it in 1..5 } else null,
        closedComplained = flag(json, "closedComplained"),
        previousMessages = SozvChatPreviousMessage.listFromJson(json.optJSONArray("previousMessages")),
      )
    // Set before presenting so that chat actions from this screen come back through onChatAction.
    SozvChatKit.delegate = this
    // Prefers the current Activity and falls back to the application context when no Activity is
    // attached.
    val wrapper = context.currentActivity ?: context
    UiThreadUtil.runOnUiThread {
      try {
        SozvChatKit.present(wrapper, args)
        promise.resolve(true)
      } catch (error: Exception) {
        promise.reject("sozv_chat_present_failed", error.message, error)
      }
    }
  }

  /**
   * Never rejects. Bad input and send failures both resolve false, and only onSent resolves true.
   * It needs the same four fields as present plus a non-blank text value.
   */
  @ReactMethod
  fun sendMessage(argsJson: String, promise: Promise) {
    val json = parse(argsJson)
    val chatId = json?.let { text(it, "chatId") }
    val apiBaseUrl = json?.let { text(it, "apiBaseUrl") }
    val messageText = json?.let { text(it, "text") }
    if (json == null || chatId == null || apiBaseUrl == null || messageText == null) {
      promise.resolve(false)
      return
    }
    val args =
      SozvChatArgs(
        chatId = chatId,
        apiBaseUrl = apiBaseUrl,
        socketUrl = text(json, "socketUrl") ?: apiBaseUrl,
        currentUserId = json.optLong("currentUserId", 1L),
        contactUserId = json.optLong("contactUserId", 2L),
        chatKind = text(json, "chatKind"),
        roomToken = text(json, "roomToken"),
        participantToken = text(json, "participantToken"),
      )
    // Uses the application context instead of an Activity, so sending works without a screen. A
    // null clientMessageId is passed through unchanged.
    SozvChatKit.sendMessage(context, args, messageText, text(json, "clientMessageId"), object : SozvChatSendListener {
      override fun onSent(result: SozvChatSendResult) = promise.resolve(true)
      override fun onFailed(error: SozvChatSendError) = promise.resolve(false)
    })
  }

  @ReactMethod
  fun dismiss(promise: Promise) {
    UiThreadUtil.runOnUiThread {
      SozvChatKit.dismiss()
      promise.resolve(true)
    }
  }

  /**
   * A missing microphone permission resolves false instead of rejecting, so JS can tell a
   * permission problem apart from bad arguments.
   */
  @ReactMethod
  fun presentCall(argsJson: String, promise: Promise) {
    val (args, json) = callArgs(argsJson) ?: run {
      promise.reject("sozv_call_bad_args", "Аргументы экрана звонка не разобрались")
      return
    }
    // Без разрешения на микрофон экран не поднимаем и резолвим false.
    if (!SozvTenantCall.hasMicrophonePermission(context)) {
      promise.resolve(false)
      return
    }
    val wrapper = context.currentActivity ?: context
    UiThreadUtil.runOnUiThread {
      try {
        // chatOpener == null — кнопки «Открыть чат» нет.
        SozvTenantCall.present(wrapper, args, chatOpener(json, args.role), { emit("call_ended") })
        promise.resolve(true)
      } catch (error: Exception) {
        promise.reject("sozv_call_present_failed", error.message, error)
      }
    }
  }

  /**
   * Resolves with the id of the dialing screen, or null when the microphone permission is missing.
   * That id is later passed to connectDialing or failDialing.
   */
  @ReactMethod
  fun presentDialing(displayJson: String, promise: Promise) {
    val json = parse(displayJson)
    if (json == null) {
      promise.reject("sozv_call_bad_args", "Экранные поля набора не разобрались")
      return
    }
    // Без разрешения на микрофон резолвим null.
    if (!SozvTenantCall.hasMicrophonePermission(context)) {
      promise.resolve(null)
      return
    }
    val fields = linkedMapOf<String, Any?>()
    // Copies every top-level field into a map in key order, turning JSON nulls into Kotlin nulls.
    // Nested objects and arrays are kept as org.json values.
    json.keys().forEach { key -> fields[key] = json.opt(key).takeIf { it != null && it != JSONObject.NULL } }
    val wrapper = context.currentActivity ?: context
    UiThreadUtil.runOnUiThread {
      try {
        // Declared before the call so that the cancel lambda can read the id the same call
        // returns. The lambda reads the variable when it runs, not when it is created.
        var dialingId: String? = null
        dialingId =
          SozvTenantCall.presentDialing(wrapper, fields) {
            emit("dialing_cancelled", JSONObject().put("dialingId", dialingId))
          }
        promise.resolve(dialingId)
      } catch (error: Exception) {
        promise.reject("sozv_call_present_failed", error.message, error)
      }
    }
  }

  /**
   * Resolves true only when a session is returned for the given dialingId.
   */
  @ReactMethod
  fun connectDialing(dialingId: String, argsJson: String, promise: Promise) {
    val (args, json) = callArgs(argsJson) ?: run {
      promise.reject("sozv_call_bad_args", "Аргументы экрана звонка не разобрались")
      return
    }
    val wrapper = context.currentActivity ?: context
    UiThreadUtil.runOnUiThread {
      try {
        val session =
          SozvTenantCall.connectDialing(wrapper, dialingId, args, chatOpener(json, args.role), { emit("call_ended") })
        promise.resolve(session != null)
      } catch (error: Exception) {
        promise.reject("sozv_call_present_failed", error.message, error)
      }
    }
  }

  @ReactMethod
  fun failDialing(dialingId: String, message: String?, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      SozvTenantCall.failDialing(dialingId, message)
      promise.resolve(true)
    }
  }

  /**
   * Forces the callee role both on the call arguments and on the chat opener, whatever role the
   * JSON gives.
   */
  @ReactMethod
  fun showIncoming(argsJson: String, promise: Promise) {
    val (args, json) = callArgs(argsJson) ?: run {
      promise.reject("sozv_call_bad_args", "Аргументы экрана звонка не разобрались")
      return
    }
    val wrapper = context.currentActivity ?: context
    UiThreadUtil.runOnUiThread {
      try {
        SozvTenantCall.showIncoming(
          wrapper,
          args.copy(role = "callee"),
          chatOpener(json, "callee"),
          { emit("call_ended") },
          { emit("call_declined") },
          { emit("call_accepted") },
        )
        promise.resolve(true)
      } catch (error: Exception) {
        promise.reject("sozv_call_present_failed", error.message, error)
      }
    }
  }

  /** Показывает нативный баннер о неотвеченном звонке; резолвит, активен ли звонок. */
  @ReactMethod
  fun showUnanswered(argsJson: String, promise: Promise) {
    // Unlike sendMessage, missing input here rejects instead of resolving false.
    val json = parse(argsJson)
    if (json == null) {
      promise.reject("sozv_call_bad_args", "Аргументы не разобрались")
      return
    }
    val messageText = text(json, "text")
    if (messageText == null) {
      promise.reject("sozv_call_bad_args", "Нет text")
      return
    }
    val actionTitle = text(json, "actionTitle")
    UiThreadUtil.runOnUiThread {
      // The banner gets an action callback only when actionTitle is present. Tapping it emits
      // unanswered_action.
      val action =
        actionTitle?.let {
          {
            emit("unanswered_action")
            Unit
          }
        }
      SozvTenantCall.showUnanswered(messageText, actionTitle, action, text(json, "actionIcon"))
      // Resolves with the call's active state as read right after the banner is shown.
      promise.resolve(SozvTenantCall.isActive)
    }
  }

  /** Включить/выключить голосовой режим агента. */
  @ReactMethod
  fun setAgentVoiceEnabled(enabled: Boolean) = SozvAgentVoice.setEnabled(enabled)

  /**
   * Needs an agent block in the call arguments and a current Activity. Unlike the call methods, it
   * does not fall back to the application context. Options that are missing or fail to parse reach
   * SozvAgentVoiceOptions.fromJson as null.
   */
  @ReactMethod
  fun presentAgentVoice(argsJson: String, optionsJson: String?, promise: Promise) {
    val (args, _) = callArgs(argsJson) ?: run {
      promise.reject("sozv_voice_bad_args", "Аргументы голосового режима не разобрались")
      return
    }
    if (args.agent == null) {
      promise.reject("sozv_voice_bad_args", "Нет блока agent")
      return
    }
    val options = SozvAgentVoiceOptions.fromJson(optionsJson?.let { parse(it) })
    val activity = context.currentActivity
    if (activity == null) {
      promise.reject("sozv_voice_no_activity", "Нет экрана приложения")
      return
    }
    UiThreadUtil.runOnUiThread {
      try {
        // Registered before the panel opens, so chat actions raised from the voice panel reach
        // onChatAction.
        SozvChatKit.delegate = this
        val panel = SozvAgentVoice.present(activity, args, options, agentVoiceListener())
        promise.resolve(panel != null)
      } catch (error: Exception) {
        promise.reject("sozv_voice_present_failed", error.message, error)
      }
    }
  }

  /**
   * Turns each voice callback into an onAgentVoiceEvent whose type names the callback. The
   * callback's arguments are copied into the payload.
   */
  private fun agentVoiceListener() =
    object : SozvAgentVoiceListener {
      override fun onState(state: SozvAgentVoiceState) =
        emitVoice("state", JSONObject().put("state", state.wire))

      override fun onTranscript(
        role: String,
        text: String,
        isFinal: Boolean,
      ) = emitVoice("transcript", JSONObject().put("role", role).put("text", text).put("final", isFinal))

      // A null snippetId is stored as JSONObject.NULL, because org.json's put with a null value
      // removes the key. This way JS receives snippetId as an explicit null.
      override fun onSnippet(event: SozvAgentSnippetEvent) =
        emitVoice(
          "snippet",
          JSONObject()
            .put("messageId", event.messageKey)
            .put("snippetId", event.snippetId ?: JSONObject.NULL)
            .put("snippet", event.snippetJson)
            .put("live", event.isLive),
        )

      override fun onSnippetAction(action: SozvSnippetAction) =
        emitVoice(
          "snippetAction",
          JSONObject()
            .put("id", action.id)
            .put("snippetId", action.snippetId)
            .put("payload", action.payload ?: JSONObject.NULL),
        )

      // Открытие чата отдаём JS-стороне через событие openChat.
      override fun onOpenChat(): Boolean {
        emitVoice("openChat")
        // Returns false in every case, after the event has been sent.
        return false
      }

      override fun onOpenCar() = emitVoice("openCar")

      override fun onCollapsedChanged(collapsed: Boolean) =
        emitVoice("collapsed", JSONObject().put("collapsed", collapsed))

      override fun onEnded(reason: String) =
        emitVoice("ended", JSONObject().put("reason", reason))
    }

  /**
   * Mirrors emit but on the voice channel. The type key is written after the payload is copied, so
   * it replaces any payload field named type.
   */
  private fun emitVoice(
    type: String,
    payload: JSONObject? = null,
  ) {
    if (!context.hasActiveReactInstance()) return
    val map = payload?.let { writableMap(it) } ?: Arguments.createMap()
    map.putString("type", type)
    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("onAgentVoiceEvent", map)
  }

  /**
   * Передаёт снимок контекста голосовому агенту (см. `SozvChatKit.setAgentContext`).
   * Неразобранный JSON очищает контекст.
   */
  @ReactMethod
  fun setAgentContext(
    contextJson: String,
    agentId: String?,
  ) {
    // Parses with runCatching instead of parse, and is a fire-and-forget method with no promise.
    val json = runCatching { JSONObject(contextJson) }.getOrNull()
    if (json == null) SozvChatKit.clearAgentContext() else SozvChatKit.setAgentContext(json, agentId)
  }

  /** Сворачивает активный звонок. */
  @ReactMethod
  fun minimizeCall() {
    // The active check runs on the UI thread at execution time, so call_minimized is emitted only
    // when a call was actually minimized.
    UiThreadUtil.runOnUiThread {
      if (!SozvTenantCall.isActive) return@runOnUiThread
      SozvTenantCall.minimize()
      emit("call_minimized")
    }
  }

  /** Разворачивает активный звонок. */
  @ReactMethod
  fun expandCall() {
    // The Activity is read before posting and used later on the UI thread to expand the call.
    val wrapper = context.currentActivity ?: context
    UiThreadUtil.runOnUiThread {
      if (!SozvTenantCall.isActive) return@runOnUiThread
      SozvTenantCall.expand(wrapper)
      emit("call_expanded")
    }
  }

  @ReactMethod
  fun endCall() {
    // Fire-and-forget. No event is emitted here, unlike minimizeCall and expandCall.
    UiThreadUtil.runOnUiThread { SozvTenantCall.end() }
  }

  @ReactMethod
  fun failIncoming(callId: String, reason: String, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      // `reason` здесь не используется.
      promise.resolve(SozvIncomingCalls.fail(callId))
    }
  }

  /** VoIP-токена на Android нет. */
  @ReactMethod
  fun getVoipToken(promise: Promise) {
    promise.resolve(null)
  }

  /**
   * The literal "null" fails to parse and so reaches configure as null, the same as a real null.
   * Any other unparseable text resolves false.
   */
  @ReactMethod
  fun configureIncomingCalls(configJson: String?, promise: Promise) {
    // null (или "null") передаётся как есть; неразобранный конфиг — resolve(false) без configure.
    val json = if (configJson != null) parse(configJson) else null
    if (configJson != null && configJson != "null" && json == null) {
      promise.resolve(false)
      return
    }
    promise.resolve(SozvIncomingCalls.configure(context, json))
  }

  @ReactMethod
  fun incomingCallsStatus(promise: Promise) {
    promise.resolve(writableMap(SozvIncomingCalls.status(context)))
  }

  @ReactMethod
  fun openIncomingCallsSettings(kind: String?, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      promise.resolve(SozvIncomingCalls.openSettings(context, kind))
    }
  }

  @ReactMethod
  fun handleIncomingPush(dataJson: String, promise: Promise) {
    val json = parse(dataJson)
    if (json == null) {
      promise.resolve(false)
      return
    }
    val data = mutableMapOf<String, String>()
    // Null fields are dropped and every other value is flattened with toString, so a nested object
    // arrives as its JSON text and the number 5 as "5".
    json.keys().forEach { key -> if (!json.isNull(key)) data[key] = json.opt(key)?.toString() ?: "" }
    promise.resolve(SozvIncomingCalls.handlePush(context, data))
  }

  /** Разрешения, нужные для звонка. */
  @ReactMethod
  fun requiredPermissions(isVideo: Boolean, promise: Promise) {
    // Copies the permission names into a WritableArray, because the promise cannot carry a Kotlin
    // list.
    val list = Arguments.createArray()
    SozvTenantCall.requiredPermissions(isVideo).forEach { list.pushString(it) }
    promise.resolve(list)
  }

  /**
   * Delegate callbacks from the chat screens go out unchanged on the sozvChatAction channel, with
   * the action string as the event name.
   */
  override fun onChatAction(action: String, payload: JSONObject) {
    emit(action, payload)
  }

  // «Открыть чат» из звонка. Возвращаем null, когда чата нет:
  //   • chatEnabled == false,
  //   • нет roomToken или apiBaseUrl (ни в слоте «chat», ни в самом звонке).
  private fun chatOpener(
    call: JSONObject,
    role: String,
  ): Runnable? {
    // chatEnabled == false → контрола нет (фича выключена).
    if (flag(call, "chatEnabled") == false) return null
    // The "chat" slot is used only if it has its own roomToken. Otherwise every chat field is read
    // from the call object itself.
    val slot = call.optJSONObject("chat")?.takeIf { text(it, "roomToken") != null }
    val source = slot ?: call
    val roomToken = text(source, "roomToken") ?: return null
    val apiBaseUrl = text(source, "apiBaseUrl") ?: return null
    // Роль берём из слота (caller по умолчанию), без слота — роль звонка.
    val chatRole = if (slot != null) text(slot, "role") ?: "caller" else role
    val isCallee = chatRole == "callee"
    // A callee gets currentUserId 2 and contactUserId 1, and a caller gets the reverse, matching
    // the 1/2 defaults used in present. The room token also serves as chatId. Calls, reactions,
    // pins, secure tasks and message actions are switched off inside this chat.
    val args =
      SozvChatArgs(
        chatId = roomToken,
        apiBaseUrl = apiBaseUrl,
        socketUrl = apiBaseUrl,
        currentUserId = if (isCallee) 2L else 1L,
        contactUserId = if (isCallee) 1L else 2L,
        chatKind = "direct",
        roomToken = roomToken,
        participantToken = text(source, "participantToken"),
        contactName = text(source, "contactName") ?: text(call, "contactName"),
        contactAvatarUrl = text(source, "contactAvatarUrl") ?: text(call, "contactAvatarUrl"),
        contextLabel = text(source, "subtitle") ?: text(call, "subtitle"),
        locale = text(call, "locale"),
        callsEnabled = false,
        isDarkTheme = flag(call, "isDarkTheme"),
        reactionsEnabled = false,
        pinsEnabled = false,
        secureTasksEnabled = false,
        messageActionsEnabled = false,
      )
    // The arguments are built once, but the Activity is looked up each time the button runs, so
    // the chat opens over whichever screen is current at that moment.
    return Runnable {
      SozvChatKit.delegate = this
      SozvChatKit.present(context.currentActivity ?: context, args)
      emit("call_open_chat", JSONObject().put("chatId", roomToken))
    }
  }

  /**
   * Copies the payload before adding the action key, so an action field in the payload is
   * overwritten.
   */
  private fun emit(action: String, payload: JSONObject? = null) {
    // Без активного RN-инстанса событие не отправляем.
    if (!context.hasActiveReactInstance()) return
    val map = payload?.let { writableMap(it) } ?: Arguments.createMap()
    map.putString("action", action)
    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("sozvChatAction", map)
  }

  /**
   * Recursively converts org.json values into React's WritableMap. Longs become doubles, so a
   * value such as 5000000000 is not cut down to an Int. Any other type is sent as its string form.
   */
  private fun writableMap(json: JSONObject): WritableMap {
    val map = Arguments.createMap()
    json.keys().forEach { key ->
      val value = json.opt(key)
      when {
        value == null || value == JSONObject.NULL -> map.putNull(key)
        value is Boolean -> map.putBoolean(key, value)
        value is Int -> map.putInt(key, value)
        value is Long -> map.putDouble(key, value.toDouble())
        value is Number -> map.putDouble(key, value.toDouble())
        value is String -> map.putString(key, value)
        value is JSONObject -> map.putMap(key, writableMap(value))
        value is JSONArray -> map.putArray(key, writableArray(value))
        else -> map.putString(key, value.toString())
      }
    }
    return map
  }

  /**
   * Mirrors writableMap for arrays, handling nulls, nesting and number types the same way.
   */
  private fun writableArray(json: JSONArray): WritableArray {
    val array = Arguments.createArray()
    for (index in 0 until json.length()) {
      when (val value = json.opt(index)) {
        null, JSONObject.NULL -> array.pushNull()
        is Boolean -> array.pushBoolean(value)
        is Int -> array.pushInt(value)
        is Number -> array.pushDouble(value.toDouble())
        is String -> array.pushString(value)
        is JSONObject -> array.pushMap(writableMap(value))
        is JSONArray -> array.pushArray(writableArray(value))
        else -> array.pushString(value.toString())
      }
    }
    return array
  }

  /**
   * Returns the raw JSON together with the parsed arguments, because chatOpener reads fields such
   * as "chat" and "chatEnabled" that are not part of SozvTenantCallArgs.
   */
  private fun callArgs(argsJson: String): Pair<SozvTenantCallArgs, JSONObject>? {
    val json = parse(argsJson) ?: return null
    val args = SozvTenantCallArgs.fromJson(json) ?: return null
    return args to json
  }

  /**
   * Any parse failure, such as an empty string or a non-object top level, becomes null. Each
   * caller then decides whether to reject or resolve.
   */
  private fun parse(jsonText: String): JSONObject? =
    try {
      JSONObject(jsonText)
    }
    catch (e: Exception) {
      null
    }

  /**
   * Absent keys, JSON null and blank strings all give null, and other values are trimmed. For
   * example, "  abc " gives "abc", while "   " gives null. A non-string value is returned in its
   * string form.
   */
  private fun text(json: JSONObject, key: String): String? {
    if (!json.has(key) || json.isNull(key)) return null
    return json.optString(key).trim().takeIf { it.isNotEmpty() }
  }

  /**
   * Distinguishes a missing or null key, which gives null, from false. A value that is neither a
   * boolean nor a "true"/"false" string reads as false.
   */
  private fun flag(json: JSONObject, key: String): Boolean? {
    if (!json.has(key) || json.isNull(key)) return null
    return json.optBoolean(key)
  }

  /**
   * Intentionally empty. React Native's NativeEventEmitter calls this and removeListeners on the
   * module, and no listener bookkeeping is kept here.
   */
  @ReactMethod
  fun addListener(eventName: String) {}

  @ReactMethod
  fun removeListeners(count: Int) {}
}
