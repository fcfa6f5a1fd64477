/*
 * Shows one direct chat natively. onCreate and onNewIntent resolve a snapshot from the screen
 * store, or from the notification resolver, and bind resets all per-chat state before anything
 * else runs. bind then builds the view tree, seeds messages from the history cache, renders, opens
 * the socket and runs the initial action. Socket events and listener callbacks are all posted to
 * the main handler, where history replaces the message list, single messages are upserted by id,
 * and the feed is rebuilt in full each time. Own sends wait in the outbox, keyed by client message
 * id, until an ack, a server copy or a timeout settles them. A repeating tick keeps the
 * live-location panel current.
 */
package one.sozv.chatkit

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewOutlineProvider
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import one.sozv.chatkit.call.SozvAgentCallHistory
import one.sozv.chatkit.call.SozvAppCallSignaling
import one.sozv.chatkit.voice.SozvAgentVoice
import org.json.JSONArray
import org.json.JSONObject

/**
 * The chat screen that [SozvChatKit.present] starts for the chat in [NativeDirectChatScreenStore]
 * (or, opened from a notification, for the args [SozvChatKit.notificationArgsResolver] gives): a
 * header with the call buttons, the feed joined over the chat socket, the composer or the closed
 * chat's footer, the pinned snippet and the live-location map.
 */
class NativeDirectChatActivity : Activity() {
    /**
     * message is the local JSON shown in the feed, and metadata is what goes out with the send.
     * emitted stops a second emit when onHistory replays the outbox after a reconnect. failed is
     * set only by an error ack, and the entry then stays in the outbox so the line shows as not
     * sent.
     */
    private class Outgoing(val message: JSONObject, val metadata: JSONObject) {
        var emitted = false
        var failed = false
    }

    /**
     * Every socket callback, store change and live-location change is posted here, so the lists
     * and views are only touched on the main thread. onDestroy clears every pending callback.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * This is set only by bind. When onCreate finishes without binding, it stays uninitialized,
     * which is why onStore and onDestroy check isInitialized first.
     */
    private lateinit var snapshot: NativeDirectChatScreenSnapshot
    private val args get() = snapshot.args
    private val locale get() = args.locale
    /**
     * These theme colors are recomputed in each bind before buildUi reads them, and primary,
     * secondary and soft are 0 until then.
     */
    private var isDark = false
    private var accent = SozvSnippetView.DEFAULT_ACCENT
    private var onAccent = Color.WHITE
    private var primary = 0
    private var secondary = 0
    private var soft = 0

    private var socket: Socket? = null
    /**
     * This becomes true when the history for the current socket arrives, and disconnect and a
     * socket disconnect set it back to false. send only emits right away while it is true, and
     * otherwise the outbox waits for onHistory.
     */
    private var attached = false
    /**
     * This makes the initial action run at most once per bind, even though both bind and onHistory
     * try it.
     */
    private var initialDone = false
    /**
     * sendAgentContext registers this sender, and disconnect unregisters it, so each connection
     * has at most one sender.
     */
    private var contextSender: SozvAgentContextStore.Sender? = null
    /**
     * This holds the server messages. onHistory replaces them all, and upsert adds or replaces
     * them one at a time by id.
     */
    private val messages = ArrayList<JSONObject>()
    /** Own sends by client_message_id until the server has them; a failed one stays, marked. */
    private val outbox = LinkedHashMap<String, Outgoing>()
    /**
     * onHistory sets this when the history payload carries a closed reason, and isClosed then
     * treats the chat as closed.
     */
    private var closedReason: String? = null
    /**
     * This starts from the args in bind and turns true once the rating is sent, so the footer
     * shows the thank-you label instead of the stars.
     */
    private var rated = false
    private var complained = false
    /**
     * This is the contact's latest live share. renderLive sets it back to null once the share has
     * expired.
     */
    private var peerShare: SozvLiveShare? = null
    private val pinTracker = SozvSnippetPinTracker()

    private lateinit var title: TextView
    private lateinit var subtitle: TextView
    private lateinit var callButton: View
    private lateinit var videoButton: View
    private lateinit var pinnedBar: SozvSnippetPinnedBar
    private lateinit var scroll: ScrollView
    private lateinit var feed: LinearLayout
    private lateinit var livePanel: SozvLiveMapPanel
    private lateinit var chips: SozvChipFlowLayout
    private lateinit var composer: LinearLayout
    private lateinit var input: EditText
    private lateinit var footer: LinearLayout

    /**
     * Both listeners only post their work, so onStore and renderLive run on the main thread
     * whatever thread invokes them.
     */
    private val storeListener: (NativeDirectChatScreenSnapshot?) -> Unit = { shown -> main.post { onStore(shown) } }
    private val liveListener: () -> Unit = { main.post { renderLive() } }
    /**
     * renderLive schedules this after each run that shows the panel, so the panel refreshes every
     * LIVE_TICK_MS while a share is live.
     */
    private val liveTick = Runnable { renderLive() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When nothing resolves, the activity finishes before any listener is added and before
        // bind, so onDestroy has nothing to remove.
        val shown = resolve(intent) ?: return finish()
        NativeDirectChatScreenStore.addListener(storeListener)
        SozvLiveLocationSharing.addListener(liveListener)
        bind(shown)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // A failed resolve keeps the chat that is already on screen. For the same chat only the
        // header is refreshed and the socket stays open. For another chat the old socket is
        // dropped and bind rebuilds everything through setContentView.
        val shown = resolve(intent) ?: return
        if (shown.chatId == snapshot.chatId) {
            snapshot = shown
            refreshHeader()
        } else {
            disconnect()
            bind(shown)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The host receives "back" before the activity finishes, and the header's back chevron
        // goes through here as well.
        SozvChatKit.emitAction("back", snapshot)
        finish()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A grant of either fine or coarse location reopens the sharing sheet, and openLocation
        // checks the permissions again.
        if (requestCode == REQUEST_LOCATION && grantResults.any { it == PackageManager.PERMISSION_GRANTED }) openLocation()
    }

    override fun onDestroy() {
        NativeDirectChatScreenStore.removeListener(storeListener)
        SozvLiveLocationSharing.removeListener(liveListener)
        // The guard covers an activity that finished in onCreate without binding. isFinishing
        // separates a real exit from a destroy caused by a configuration change, so the store
        // hides the chat only on a real exit.
        if (::snapshot.isInitialized) {
            disconnect()
            // The chat is no longer on screen once this activity ends.
            if (isFinishing) NativeDirectChatScreenStore.hide(snapshot.chatId)
        }
        SozvSnippetDetailSheet.dismissFor(this)
        main.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /** The store's chat named by the intent, or the notification's chat, or null. */
    private fun resolve(intent: Intent): NativeDirectChatScreenSnapshot? {
        val chatId = intent.getStringExtra("chatId")
        // The store's current chat is used only when its chatId equals the intent's "chatId"
        // extra.
        NativeDirectChatScreenStore.current()?.takeIf { it.chatId == chatId }?.let { return it }
        // The notification path needs the EXTRA_FROM_NOTIFICATION flag. If the resolver throws,
        // the exception is logged and treated as no args, and the store's show returns the
        // snapshot that is now on screen.
        if (!intent.getBooleanExtra(SozvChatKit.EXTRA_FROM_NOTIFICATION, false)) return null
        val args = runCatching { SozvChatKit.notificationArgsResolver?.invoke(this, intent) }
            .onFailure { Log.w(TAG, "notificationArgsResolver failed", it) }.getOrNull() ?: return null
        return NativeDirectChatScreenStore.show(args)
    }

    private fun onStore(shown: NativeDirectChatScreenSnapshot?) {
        // Changes that arrive after finish has started, or before bind, are ignored.
        if (isFinishing || !::snapshot.isInitialized) return
        // A null snapshot means the store no longer shows any chat, so the host gets "dismissed"
        // and the screen closes. A snapshot for a different chat is ignored.
        if (shown == null) {
            SozvChatKit.emitAction("dismissed", snapshot)
            finish()
        } else if (shown.chatId == snapshot.chatId) {
            snapshot = shown
            refreshHeader()
        }
    }

    /**
     * The order matters. All state is reset first, the colors are set before buildUi reads them,
     * the cached history is loaded only after the views exist, and render runs before connect so
     * cached lines show at once. runInitialAction at the end with attached false runs only actions
     * that do not wait for the join.
     */
    private fun bind(shown: NativeDirectChatScreenSnapshot) {
        snapshot = shown
        messages.clear()
        outbox.clear()
        peerShare = null
        pinTracker.clear()
        attached = false
        initialDone = false
        closedReason = null
        // The chat counts as rated when any closedRating is present, and as complained only when
        // closedComplained is exactly true.
        rated = args.closedRating != null
        complained = args.closedComplained == true
        // Remembering the chat as closed lets isClosed keep reporting it through SozvClosedChats.
        if (args.closed == true) SozvClosedChats.remember(snapshot.chatId)
        // An explicit isDarkTheme wins, and otherwise the system night-mode bit decides.
        isDark = args.isDarkTheme
            ?: (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES)
        accent = args.agent?.accentColor ?: SozvSnippetView.DEFAULT_ACCENT
        onAccent = SozvChatAgentViews.onAccent(accent)
        primary = if (isDark) Color.WHITE else Color.parseColor("#14131C")
        secondary = if (isDark) Color.parseColor("#99FFFFFF") else Color.parseColor("#8A8A99")
        soft = if (isDark) Color.parseColor("#23262E") else Color.parseColor("#F1F2F6")
        setContentView(buildUi())
        // Cache entries that are not JSON objects are skipped, and the rest fill messages in their
        // cached order.
        SozvChatHistoryCache.read(this, snapshot.currentUserId, snapshot.chatId)?.let { cached ->
            (0 until cached.length()).mapNotNullTo(messages) { cached.optJSONObject(it) }
        }
        render()
        renderLive()
        connect()
        runInitialAction()
    }

    // ---- views ----

    private fun buildUi(): View {
        // This assigns every lateinit view. It has to run before render, refreshHeader or
        // renderLive touches them.
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(if (isDark) Color.parseColor("#0F1115") else Color.WHITE)
        }
        val header = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(4), dp(6), dp(8), dp(6))
        }
        // The back chevron calls onBackPressed, so the host also gets the "back" action.
        header.addView(icon(R.drawable.ic_native_chevron_left) { onBackPressed() }, LinearLayout.LayoutParams(dp(44), dp(44)))
        header.addView(avatar(), LinearLayout.LayoutParams(dp(40), dp(40)).apply { marginEnd = dp(10) })
        title = label(17f, primary).apply { typeface = Typeface.DEFAULT_BOLD; maxLines = 1 }
        subtitle = label(13f, secondary).apply { maxLines = 1 }
        header.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(title)
            addView(subtitle)
            // Tapping the name column goes to openContact, which ignores groups, room-mode chats
            // and contact ids that are not positive.
            setOnClickListener { openContact() }
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        // These buttons start out visible, and refreshHeader shows or hides each one from the call
        // mode.
        callButton = icon(R.drawable.ic_native_phone_fill) { headerCall(false) }
        videoButton = icon(R.drawable.ic_native_video_fill) { headerCall(true) }
        header.addView(callButton, LinearLayout.LayoutParams(dp(44), dp(44)))
        header.addView(videoButton, LinearLayout.LayoutParams(dp(44), dp(44)))
        root.addView(header)

        pinnedBar = SozvSnippetPinnedBar(this).apply { visibility = View.GONE }
        root.addView(pinnedBar, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(dp(12), 0, dp(12), dp(6)) })

        val body = FrameLayout(this)
        feed = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(0, dp(8), 0, dp(8)) }
        scroll = ScrollView(this).apply { addView(feed) }
        body.addView(scroll, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // The panel overlays the bottom of the feed inside the FrameLayout. Its stop button ends
        // only this user's own share.
        livePanel = SozvLiveMapPanel(this).apply {
            visibility = View.GONE
            onStop = { SozvLiveLocationSharing.stop(snapshot) }
        }
        body.addView(livePanel, FrameLayout.LayoutParams(MATCH_PARENT, 0, Gravity.BOTTOM))
        livePanel.setDetent(SozvLiveMapPanel.Detent.MEDIUM, false)
        // Each layout of the body reports the body's height to the panel, so the panel can size
        // its detents against the space it has.
        body.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ -> livePanel.containerHeight = v.height }
        // A height of 0 with weight 1 gives the body all the space left between the header and the
        // composer.
        root.addView(body, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        chips = SozvChipFlowLayout(this, false, dp(8))
        root.addView(chips, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(dp(12), dp(4), dp(12), dp(4)) })

        composer = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(6), dp(6), dp(6), dp(6))
        }
        // The microphone and location buttons are added only when dictation is available and live
        // sharing is supported. This is decided once per buildUi.
        if (SozvDictation.isAvailable(this)) composer.addView(icon(R.drawable.ic_native_microphone) { dictate() }, LinearLayout.LayoutParams(dp(44), dp(44)))
        if (SozvLiveLocationSharing.isSupported(snapshot)) {
            composer.addView(icon(R.drawable.ic_sozv_snippet_route) { openLocation() }.apply {
                contentDescription = SozvLiveLocationStrings.text(locale, "live_title")
            }, LinearLayout.LayoutParams(dp(44), dp(44)))
        }
        input = EditText(this).apply {
            hint = t("chat_placeholder")
            setTextColor(primary)
            setHintTextColor(secondary)
            maxLines = 5
            background = rounded(soft, 20)
            setPadding(dp(14), dp(10), dp(14), dp(10))
        }
        composer.addView(input, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        // The input is cleared even when send drops the text because it is blank or the chat is
        // closed.
        composer.addView(icon(R.drawable.ic_native_forward) {
            send(input.text.toString())
            input.setText("")
        }.apply { contentDescription = t("chat_send") }, LinearLayout.LayoutParams(dp(44), dp(44)))
        root.addView(composer)
        footer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(16), dp(10), dp(16), dp(12))
            // The footer stays hidden until renderClosed finds the chat closed.
            visibility = View.GONE
        }
        root.addView(footer)
        return root
    }

    /**
     * An agent chat shows the mascot tile. Otherwise an accent-colored oval shows the contact's
     * initials, and a photo is layered above them once it loads; a null bitmap leaves the initials
     * showing.
     */
    private fun avatar(): View {
        val agent = args.agent
        if (agent != null) return SozvChatAgentViews.mascotTile(this, accent, 40f, 22f, agent.avatarUrl)
        val frame = FrameLayout(this).apply {
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(accent) }
            outlineProvider = ViewOutlineProvider.BACKGROUND
            clipToOutline = true
        }
        frame.addView(label(15f, onAccent).apply {
            text = SozvLiveMapView.initialsOf(args.contactName.orEmpty())
            gravity = Gravity.CENTER
        }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        args.contactAvatarUrl?.takeIf { it.isNotBlank() }?.let { url ->
            val image = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
            frame.addView(image, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            SozvAgentAvatarLoader.load(this, url) { bitmap -> bitmap?.let(image::setImageBitmap) }
        }
        return frame
    }

    /**
     * The title falls back from the contact name to the agent name and then to "". The subtitle
     * prefers the newest operator name, then the context label, then the agent subtitle, and it is
     * hidden when empty.
     */
    private fun refreshHeader() {
        title.text = args.contactName ?: args.agent?.name.orEmpty()
        val sub = operatorName() ?: args.contextLabel ?: args.agent?.subtitle
        subtitle.text = sub.orEmpty()
        subtitle.visibility = if (sub.isNullOrEmpty()) View.GONE else View.VISIBLE
        val mode = callMode()
        callButton.visibility = if (SozvHeaderCall.showsCall(mode)) View.VISIBLE else View.GONE
        videoButton.visibility = if (SozvHeaderCall.showsVideo(mode)) View.VISIBLE else View.GONE
    }

    private fun agentInfos() = messages.mapNotNull { AgentMessageInfo.parse(meta(it)) }

    /**
     * This parses every message on each call, and lastOrNull makes the newest message with an
     * operator name win.
     */
    private fun operatorName(): String? = agentInfos().lastOrNull { it.operatorName != null }?.operatorName

    /**
     * Calls need both the snapshot flag and the target rule. An operator counts as present when
     * any message has joined or names one.
     */
    private fun callMode(): SozvHeaderCall.Mode {
        val s = snapshot
        val infos = agentInfos()
        return SozvHeaderCall.mode(
            callsEnabled = s.callsEnabled &&
                SozvChatTargetRules.allowsSozvCall(s.chatId, s.chatKind, s.contactUserId, s.roomToken, s.participantToken),
            agent = args.agent,
            hasOperator = infos.any { it.kind == AgentMessageInfo.KIND_OPERATOR_JOINED || it.operatorName != null },
            hasRoomTokens = s.isCompatRoomMode,
            // The agent answers until it hands the chat off.
            agentAnswering = infos.none { it.kind == AgentMessageInfo.KIND_HANDOFF },
        )
    }

    /**
     * route picks what the tap does from the mode. The trailing block builds the args for an agent
     * voice call, and when those args are null no voice screen opens.
     */
    private fun headerCall(video: Boolean) {
        SozvHeaderCall.route(callMode(), video, emitHost = { SozvChatKit.emitAction(it, snapshot) }) {
            SozvHeaderCall.agentCallArgs(
                args.apiBaseUrl, snapshot.roomToken, snapshot.participantToken, args.agent,
                title.text.toString(), locale, isDark,
            )?.let { SozvAgentVoice.present(this, it) }
        }
    }

    private fun openContact() {
        val s = snapshot
        if (s.isGroupChat || s.isCompatRoomMode || s.contactUserId <= 0) return
        SozvChatKit.emitContactOpen(s, s.contactUserId, args.contactName, args.contactAvatarUrl)
    }

    // ---- feed ----

    private fun render() {
        feed.removeAllViews()
        renderPrevious()
        val lines = visibleLines()
        // A time is null when created_at does not parse. The !! below requires that
        // separatorIndices marks only indices whose time is not null.
        val times = lines.map { SozvAgentCallHistory.dateMs(it.opt("created_at")) }
        val days = SozvChatDays.separatorIndices(times)
        lines.forEachIndexed { index, message ->
            if (index in days) feed.addView(dayLine(times[index]!!))
            line(message)?.let(feed::addView)
        }
        val agent = args.agent
        // The greeting shows only while no line is visible, and its empty status adds no time row.
        if (lines.isEmpty() && agent?.greeting != null) feed.addView(bubble(agent.greeting, false, "", false))
        renderChips()
        renderPinned()
        refreshHeader()
        renderClosed()
        scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
    }

    /**
     * Server messages that are deleted, hidden by their agent info or hidden by their kind are
     * dropped. Every outbox message, pending or failed, is then appended after them, so local
     * sends sit at the bottom until the server's copy replaces them.
     */
    private fun visibleLines(): List<JSONObject> = messages.filter { m ->
        val meta = meta(m)
        !deleted(m) && AgentMessageInfo.parse(meta)?.isHiddenInFeed != true &&
            !isHiddenFeedLine(false, meta?.optString("kind"))
    } + outbox.values.map { it.message }

    /**
     * Earlier messages from a previous chat get a header line and their own day separators, where
     * dayLineIndices maps an index to the millis for its separator. They are drawn as plain
     * bubbles with their clock time.
     */
    private fun renderPrevious() {
        val previous = args.previousMessages.orEmpty()
        if (previous.isEmpty()) return
        feed.addView(SozvChatAgentViews.systemLine(this, t("chat_previous"), secondary, soft))
        val days = SozvPreviousChat.dayLineIndices(previous) { SozvAgentCallHistory.dateMs(it) }
        previous.forEachIndexed { index, message ->
            days[index]?.let { feed.addView(dayLine(it)) }
            feed.addView(bubble(message.text, message.isMine, clock(SozvAgentCallHistory.dateMs(message.createdAt)), false))
        }
    }

    /**
     * The day label uses the chat's UI language rather than the device locale. The localized words
     * for today and yesterday are passed in, and Android picks the best date pattern for each
     * skeleton.
     */
    private fun dayLine(millis: Long): View {
        val dayLocale = Locale.forLanguageTag(SozvMessageText.uiLanguage(locale))
        val label = SozvChatDays.label(millis, System.currentTimeMillis(), dayLocale, t("chat_today"), t("chat_yesterday")) { l, skeleton ->
            DateFormat.getBestDateTimePattern(l, skeleton)
        }
        return SozvChatAgentViews.systemLine(this, label, secondary, soft)
    }

    /**
     * The first match wins: a streaming agent message shows typing dots, a handoff or
     * operator-joined message shows as a system line, a snippet shows as a snippet card, and empty
     * text shows nothing. Anything else becomes a bubble. For example, an own pending send at
     * 14:05 reads "14:05 …" and becomes "14:05 ✓" once its outbox entry is gone.
     */
    private fun line(message: JSONObject): View? {
        val meta = meta(message)
        val info = AgentMessageInfo.parse(meta)
        val text = SozvMessageText.resolve(message.optString("content"), meta, locale)
        val snippet = info?.snippet
        return when {
            info?.isStreaming == true -> row(false, LinearLayout(this).apply {
                background = rounded(soft, 18)
                setPadding(dp(14), dp(12), dp(14), dp(12))
                addView(SozvChatAgentViews.typingDots(this@NativeDirectChatActivity, secondary))
            })
            info?.kind == AgentMessageInfo.KIND_HANDOFF || info?.kind == AgentMessageInfo.KIND_OPERATOR_JOINED ->
                SozvChatAgentViews.systemLine(this, text, secondary, soft)
            snippet != null -> SozvSnippetListView(this).apply {
                isDarkTheme = isDark
                setPadding(dp(12), dp(4), dp(12), dp(4))
                setSnippets(listOf(snippet), accent, onAccent, onAction = { onSnippetAction(it, idOf(message), info.agentId) })
            }
            text.isEmpty() -> null
            else -> {
                val own = isOwn(message)
                // Without metadata or a client_message_id there is no outbox match, and the line
                // counts as sent.
                val pending = meta?.optString("client_message_id")?.let { outbox[it] }
                val time = clock(SozvAgentCallHistory.dateMs(message.opt("created_at")))
                val status = when {
                    !own -> time
                    pending?.failed == true -> t("chat_not_sent")
                    pending != null -> "$time …"
                    else -> "$time ✓"
                }
                // Messages whose source is dictation get the extra "via voice" label.
                bubble(text, own, status, meta?.optString("source") == SozvChatInitialAction.SOURCE_DICTATION)
            }
        }
    }

    /**
     * Emoji-only text is drawn at 40sp with no bubble background, in the primary color. Other text
     * gets ink that contrasts with its fill. Bubbles stretch to at most 78% of the screen width,
     * for example 842 px on a 1080 px screen.
     */
    private fun bubble(text: String, own: Boolean, status: String, viaVoice: Boolean): View {
        val emoji = SozvCustomEmoji.emojiOnlyIds(text) != null
        val fill = if (own) accent else soft
        val ink = if (emoji) primary else SozvBubbleInk.onBubble(fill)
        val column = SozvBubbleColumn(this).apply {
            maxStretchWidth = (resources.displayMetrics.widthPixels * 0.78f).toInt()
            if (!emoji) {
                background = rounded(fill, 18)
                setPadding(dp(12), dp(8), dp(12), dp(6))
            }
        }
        column.addView(label(if (emoji) 40f else 16f, ink).apply {
            this.text = text
            SozvCustomEmoji.decorate(this)
        })
        val meta = SozvBubbleInk.secondaryLine(own, isDark, ink, own && !emoji)
        if (viaVoice) column.addView(label(12f, meta).apply { this.text = SozvAgentStrings.t(locale, "via_voice") })
        if (status.isNotEmpty()) {
            // The status is painted red only when it equals the localized "not sent" text.
            column.addView(label(11f, if (status == t("chat_not_sent")) Color.parseColor("#F23D4D") else meta).apply {
                this.text = status
                gravity = Gravity.END
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        return row(own, column)
    }

    /**
     * Own content is aligned to the end edge, and the other side's content to the start edge.
     */
    private fun row(own: Boolean, content: View) = LinearLayout(this).apply {
        gravity = if (own) Gravity.END else Gravity.START
        setPadding(dp(12), dp(3), dp(12), dp(3))
        addView(content)
    }

    /** Quick replies of the latest agent message, or the agent's suggestions while the chat is empty. */
    private fun renderChips() {
        chips.removeAllViews()
        val latest = messages.lastOrNull { !deleted(it) }?.let { AgentMessageInfo.parse(meta(it)) }
        val suggestions = when {
            isClosed() -> emptyList()
            latest != null -> latest.suggestions.takeIf { latest.isFinished && latest.givesQuickReplies }.orEmpty()
            messages.isEmpty() && outbox.isEmpty() -> args.agent?.suggestions.orEmpty()
            else -> emptyList()
        }
        suggestions.forEach { suggestion ->
            chips.addView(SozvChatAgentViews.chip(this, suggestion.title, accent, primary, soft) { onSuggestion(suggestion) })
        }
        chips.visibility = if (suggestions.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * A suggestion with no action, or with a send action, goes out as a message tagged with its
     * suggestion id and source. Any other action only reaches the host, with the action type
     * standing in when the action has no id.
     */
    private fun onSuggestion(suggestion: SozvChatAgentSuggestion) {
        val action = suggestion.action
        if (action == null || action.isSend) {
            send(suggestion.title, SozvChatInitialAction.send(suggestion.title, SozvChatInitialAction.SOURCE_SUGGESTION, suggestion.id))
            return
        }
        SozvChatKit.emitAgentEvent("agent_action", JSONObject()
            .put("agentId", args.agent?.id.orEmpty())
            .put("actionId", action.id ?: action.type)
            .put("payload", action.payload ?: JSONObject.NULL)
            .put("chatId", snapshot.chatId))
    }

    /**
     * The bar shows the newest pinned, non-deleted message that has a snippet. Pins are off only
     * when pinsEnabled is explicitly false, and null counts as on.
     */
    private fun renderPinned() {
        val pinned = if (args.pinsEnabled == false) null else messages.lastOrNull {
            !deleted(it) && meta(it)?.optBoolean("pinned") == true && AgentMessageInfo.parse(meta(it))?.snippet != null
        }
        val info = pinned?.let { AgentMessageInfo.parse(meta(it)) }
        val snippet = info?.snippet
        if (snippet == null) {
            pinnedBar.visibility = View.GONE
            return
        }
        pinnedBar.isDarkTheme = isDark
        pinnedBar.bind(snippet, accent, onAccent, true) { onSnippetAction(it, idOf(pinned), info.agentId) }
        pinnedBar.visibility = View.VISIBLE
    }

    /** A snippet's `send_text` goes out as a message; any other action reaches the host and the agent. */
    private fun onSnippetAction(action: SozvSnippetAction, messageId: Long?, agentId: String?) {
        val sendText = action.payload?.optString("send_text")?.trim().orEmpty()
        if (sendText.isNotEmpty()) return send(sendText)
        val payload = JSONObject()
            .put("agentId", agentId ?: args.agent?.id.orEmpty())
            .put("actionId", action.id)
            .put("payload", action.payload ?: JSONObject.NULL)
            .put("messageId", messageId ?: JSONObject.NULL)
            .put("chatId", snapshot.chatId)
        SozvChatKit.emitAgentEvent("agent_action", payload)
        // Opening a sheet or the route app stays on this device.
        if (action.id == "open" || action.id == "route_app") return
        socket?.emit("agent_action", JSONObject(payload.toString())
            .put("snippetId", action.snippetId)
            .put("roomToken", snapshot.roomToken ?: JSONObject.NULL)
            .put("participantToken", snapshot.participantToken ?: JSONObject.NULL))
    }

    // ---- closed chat ----

    private fun isClosed() = args.closed == true || closedReason != null ||
        SozvClosedChats.isClosed(snapshot.chatId, snapshot.roomToken)

    /**
     * Closing hides the composer. The footer is built only the first time, when it is still
     * hidden, so later renders do not rebuild it and wipe a rating comment the user is typing.
     */
    private fun renderClosed() {
        val closed = isClosed()
        composer.visibility = if (closed) View.GONE else View.VISIBLE
        if (!closed || footer.visibility == View.VISIBLE) return
        footer.visibility = View.VISIBLE
        renderFooter()
    }

    /**
     * A null closedActions means every action is offered. Once the chat is rated or complained
     * about, that control is replaced by its confirmation label.
     */
    private fun renderFooter() {
        footer.removeAllViews()
        footer.addView(label(14f, secondary).apply { text = t("chat_closed"); gravity = Gravity.CENTER })
        val actions = args.closedActions ?: SozvClosedChatAction.ALL
        if (SozvClosedChatAction.RATE in actions) {
            footer.addView(if (rated) label(14f, primary).apply { text = t("chat_rated"); gravity = Gravity.CENTER } else rateBox())
        }
        val buttons = LinearLayout(this).apply { gravity = Gravity.CENTER }
        if (SozvClosedChatAction.COMPLAIN in actions) {
            buttons.addView(if (complained) label(14f, primary).apply { text = t("chat_complained") } else button(t("chat_complain")) { complain() })
        }
        if (SozvClosedChatAction.NEW_CHAT in actions) buttons.addView(button(t("chat_new")) { startNewChat() })
        footer.addView(buttons)
    }

    /**
     * rating is captured by the star and button closures, and 0 means no star yet, so the rate
     * button does nothing until one is chosen. Tapping the third star paints children 0 to 2 in
     * the accent and 3 to 4 in the secondary color. A blank comment is sent as null.
     */
    private fun rateBox(): View {
        var rating = 0
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
        val stars = LinearLayout(this).apply { gravity = Gravity.CENTER }
        val starViews = (1..5).map { n ->
            label(30f, secondary).apply {
                text = "★"
                contentDescription = n.toString()
                setPadding(dp(6), 0, dp(6), 0)
                setOnClickListener {
                    rating = n
                    (0 until stars.childCount).forEach { i -> (stars.getChildAt(i) as TextView).setTextColor(if (i < n) accent else secondary) }
                }
            }
        }
        starViews.forEach(stars::addView)
        val comment = EditText(this).apply { hint = t("chat_rate_comment"); setTextColor(primary); setHintTextColor(secondary) }
        box.addView(stars)
        box.addView(comment, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        box.addView(button(t("chat_rate")) {
            if (rating == 0) return@button
            SozvChatKit.emitClosedChatRate(snapshot.chatId, rating, comment.text.toString().trim().ifEmpty { null })
            rated = true
            renderFooter()
        })
        return box
    }

    /**
     * An empty complaint is not sent, but the dialog still closes.
     */
    private fun complain() {
        val text = EditText(this).apply { hint = t("chat_complain_hint") }
        AlertDialog.Builder(this)
            .setTitle(t("chat_complain"))
            .setView(text)
            .setPositiveButton(t("chat_send")) { _, _ ->
                val complaint = text.text.toString().trim()
                if (complaint.isNotEmpty()) {
                    SozvChatKit.emitClosedChatComplain(snapshot.chatId, complaint)
                    complained = true
                    renderFooter()
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * The visible lines, pending and failed sends included, become previous-chat lines; own lines
     * carry no sender name. forNewChat merges them with the chat's own previous messages, capped
     * by the history cache's MAX, and hands them to the host.
     */
    private fun startNewChat() {
        val lines = visibleLines().map { m ->
            val own = isOwn(m)
            SozvPreviousChat.Line(
                id = idOf(m)?.toString().orEmpty(),
                text = SozvMessageText.resolve(m.optString("content"), meta(m), locale),
                senderName = if (own) null else args.contactName ?: args.agent?.name,
                isMine = own,
                createdAt = m.optString("created_at").ifEmpty { null },
                metadataKind = meta(m)?.optString("kind"),
            )
        }
        SozvChatKit.emitClosedChatStartNew(
            snapshot.chatId,
            SozvPreviousChat.forNewChat(args.previousMessages.orEmpty(), lines, SozvChatHistoryCache.MAX),
        )
    }

    // ---- socket ----

    private fun connect() {
        // The user session is looked up only outside room mode. forceNew gives this socket its own
        // connection, and a bad URL is logged and leaves socket null, so sends stay in the outbox
        // until their timeouts.
        val session = SozvChatSocketSession.current(if (snapshot.isCompatRoomMode) null else snapshot.currentUserId)
        val options = IO.Options().apply {
            transports = arrayOf("websocket")
            forceNew = true
            SozvChatSocketSession.applyTo(this, session)
        }
        val s = runCatching { IO.socket(snapshot.socketUrl, options) }
            .onFailure { Log.w(TAG, "socket url ${snapshot.socketUrl}", it) }.getOrNull() ?: return
        socket = s
        fun on(event: String, handle: (JSONObject?) -> Unit) {
            // A handler runs only while s is still the current socket, which drops events from a
            // socket that was replaced or cleared by disconnect. The first argument is passed on
            // only when it is a JSONObject, and otherwise the handler gets null.
            s.on(event) { a -> main.post { if (socket === s) handle(a.firstOrNull() as? JSONObject) } }
        }
        // Every (re)connect joins again before anything is sent.
        on(Socket.EVENT_CONNECT) { join(s, session) }
        // New sends then wait in the outbox until the history after the rejoin sets attached
        // again.
        on(Socket.EVENT_DISCONNECT) { attached = false }
        on(SozvAgentCallHistory.EVENT_HISTORY) { onHistory(it) }
        // The payload may wrap the message under "message" or be the message itself.
        on(SozvAgentCallHistory.EVENT_MESSAGE) { payload -> payload?.let { upsert(it.optJSONObject("message") ?: it) } }
        // The error code is logged, with "direct_chat_join_failed" passed as the fallback code.
        on("direct_chat_error") { Log.w(TAG, "direct_chat_error ${SozvChatHeadlessSend.errorCode(it, "direct_chat_join_failed")}") }
        on("direct_chat_live_location") { onLiveLocation(it) }
        s.connect()
    }

    /**
     * Room mode joins the chat directly. Otherwise the user room is joined first, and the chat
     * only after onReady, if the socket has not changed by then. Rejections are logged, and only
     * session errors reach the delegate, whose exceptions are swallowed.
     */
    private fun join(s: Socket, session: SozvAppCallSignaling.Session?) {
        if (snapshot.isCompatRoomMode) return joinChat(s)
        SozvChatSocketSession.join(
            socket = s,
            userId = snapshot.currentUserId,
            session = session,
            onReady = { main.post { if (socket === s) joinChat(s) } },
            onRejected = { reason ->
                main.post {
                    Log.w(TAG, "join_user_room rejected $reason")
                    if (SozvChatSocketSession.isSessionError(reason)) {
                        runCatching { SozvChatKit.delegate?.onSessionRejected(reason, session?.token) }
                    }
                }
            },
        )
    }

    private fun joinChat(s: Socket) {
        // The history limit is the cache's MAX, so the joined history and the cache share one cap.
        s.emit(SozvAgentCallHistory.EVENT_JOIN, SozvChatHeadlessSend.joinPayload(args).put("limit", SozvChatHistoryCache.MAX))
    }

    /**
     * off removes every handler before the disconnect, so no late event is posted. This runs on
     * every rebind and in onDestroy.
     */
    private fun disconnect() {
        socket?.let { it.off(); it.disconnect() }
        socket = null
        attached = false
        SozvAgentContextStore.shared.unregister(contextSender)
        contextSender = null
    }

    /**
     * The history replaces all messages and rewrites the cache. It then marks the chat attached,
     * pushes the agent context and replays the outbox; emitSend skips entries already emitted or
     * failed. Finally it renders and gives an initial action that waited for the join its chance
     * to run.
     */
    private fun onHistory(payload: JSONObject?) {
        val history = SozvAgentCallHistory.messages(payload)
        messages.clear()
        messages.addAll(history)
        SozvChatHistoryCache.writeHistory(this, snapshot.currentUserId, snapshot.chatId, JSONArray(history))
        SozvClosedChats.closedReason(payload)?.let {
            closedReason = it
            SozvClosedChats.remember(snapshot.chatId)
        }
        attached = true
        sendAgentContext()
        outbox.keys.toList().forEach(::emitSend)
        render()
        runInitialAction()
    }

    /**
     * This applies only to agent chats in room mode. The emitter is registered once until
     * disconnect unregisters it, and any context already waiting is sent right away. The emitter
     * reads the socket field when it fires, so it always uses the current socket.
     */
    private fun sendAgentContext() {
        val agent = args.agent ?: return
        if (!snapshot.isCompatRoomMode) return
        val room = snapshot.roomToken
        val participant = snapshot.participantToken
        val emit: (JSONObject) -> Unit = { context ->
            socket?.emit(SozvAgentContextStore.EVENT, SozvAgentContextStore.payload(room, participant, context))
        }
        if (contextSender == null) contextSender = SozvAgentContextStore.shared.register(agent.id, emit)
        SozvAgentContextStore.shared.takeForSend(agent.id)?.let(emit)
    }

    /**
     * Messages without a usable id are ignored. A matching id is replaced in place, and a new one
     * is appended. The outbox entry with the same client_message_id is dropped, so the local copy
     * and the server copy never both show.
     */
    private fun upsert(message: JSONObject) {
        val id = idOf(message) ?: return
        val index = messages.indexOfFirst { idOf(it) == id }
        if (index >= 0) messages[index] = message else messages.add(message)
        meta(message)?.optString("client_message_id")?.let(outbox::remove)
        SozvChatHistoryCache.upsert(this, snapshot.currentUserId, snapshot.chatId, message)
        AgentMessageInfo.parse(meta(message))?.snippet?.let(SozvSnippetDetailSheet::update)
        render()
    }

    // ---- sending ----

    /** Sends [text] with the metadata of [action] (a suggestion or dictation source), once joined. */
    private fun send(text: String, action: SozvChatInitialAction? = null) {
        // The message gets a fresh UUID as its client id and a local UTC created_at. The metadata
        // inside the message is a separate copy, so the feed copy and the sent copy do not share
        // one object.
        val clean = text.trim()
        if (clean.isEmpty() || isClosed()) return
        val cmid = UUID.randomUUID().toString()
        val metadata = action?.sendMetadata(cmid) ?: JSONObject().put("client_message_id", cmid)
        val message = JSONObject()
            .put("content", clean)
            .put("created_at", iso(System.currentTimeMillis()))
            .put("metadata", JSONObject(metadata.toString()))
        outbox[cmid] = Outgoing(message, metadata)
        // Each send gets a timeout. If an ack has already removed the entry, acked finds nothing
        // and returns.
        main.postDelayed({ acked(cmid, null) }, SozvChatHeadlessSend.ACK_TIMEOUT_MS)
        if (attached) emitSend(cmid)
        render()
    }

    private fun emitSend(cmid: String) {
        // Entries that are gone, already emitted or failed are skipped, and so are all entries
        // while there is no socket. emitted is set before the emit, so a replay cannot send the
        // same entry twice.
        val out = outbox[cmid]?.takeIf { !it.emitted && !it.failed } ?: return
        val s = socket ?: return
        out.emitted = true
        val payload = SozvChatHeadlessSend.sendPayload(args, out.message.optString("content"), cmid).put("metadata", out.metadata)
        s.emit("direct_chat_send", arrayOf<Any>(payload), Ack { response -> main.post { acked(cmid, response) } })
    }

    /** The send's ack, or null once [SozvChatHeadlessSend.ACK_TIMEOUT_MS] has passed without one. */
    private fun acked(cmid: String, response: Array<out Any?>?) {
        // Entries that are gone or already failed are ignored. An error marks the entry failed,
        // keeps it in the outbox as "not sent" and tells the host, using the code when there is no
        // message text. Success removes the entry, and when the ack carries the stored message,
        // upsert adds it and renders.
        val out = outbox[cmid]?.takeIf { !it.failed } ?: return
        val (_, error) = SozvChatHeadlessSend.parseAck(response, cmid)
        if (error != null) {
            out.failed = true
            SozvChatKit.emitChatSendError(snapshot.chatId, error.code, error.message ?: error.code)
        } else {
            outbox.remove(cmid)
            (response?.firstOrNull() as? JSONObject)?.optJSONObject("message")?.let { return upsert(it) }
        }
        render()
    }

    /**
     * runsAfterAttach decides whether the action waits for the join. A send goes out with the
     * action's metadata, a call uses the voice button, and anything else focuses the input and
     * opens the keyboard.
     */
    private fun runInitialAction() {
        val action = args.initialAction ?: return
        if (initialDone || !action.runsAfterAttach(attached)) return
        initialDone = true
        when {
            action.isSend -> send(action.text.orEmpty(), action)
            action.isCall -> headerCall(false)
            else -> {
                input.requestFocus()
                (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(input, 0)
            }
        }
    }

    /**
     * While a call blocks dictation, a notice is shown instead. The result is sent with the
     * dictation source, so its bubble carries the "via voice" label.
     */
    private fun dictate() {
        if (SozvDictation.isBlockedByCall()) return SozvNotice.present(this, SozvDictation.busyNotice(locale))
        val options = SozvDictationOptions.builder().accentColor(accent).locale(locale).darkTheme(isDark).build()
        SozvDictation.show(this, options, object : SozvDictationListener {
            override fun onDone(result: SozvDictationResult) {
                send(result.text, SozvChatInitialAction.send(result.text, SozvChatInitialAction.SOURCE_DICTATION, null))
            }
        })
    }

    // ---- live location ----

    private fun onLiveLocation(payload: JSONObject?) {
        // Only shares from the chat's contact user id are kept.
        val (peerId, share) = SozvLiveShare.parse(payload) ?: return
        if (peerId != snapshot.contactUserId) return
        peerShare = share
        renderLive()
    }

    /** The map panel shows while the peer's share or this user's own is live. */
    private fun renderLive() {
        // This returns early when buildUi has not yet made the panel. Removing the pending tick
        // first keeps at most one tick scheduled. With no live share, the panel hides, the normal
        // padding comes back and the pin tracker resets.
        if (!::livePanel.isInitialized) return
        main.removeCallbacks(liveTick)
        val now = System.currentTimeMillis()
        val peer = peerShare?.takeUnless { it.isExpired(now) }
        peerShare = peer
        val own = SozvLiveLocationSharing.outgoing(snapshot)
        if (peer == null && own == null) {
            livePanel.visibility = View.GONE
            feed.setPadding(0, dp(8), 0, dp(8))
            pinTracker.clear()
            return
        }
        // The feed's last lines stay above the panel.
        feed.setPadding(0, dp(8), 0, dp(8) + livePanel.heightFor(livePanel.detent) - livePanel.overlapPx)
        // An own share without both coordinates gives no "self" pin, though its title and stop
        // button still show.
        val ownAt = own?.lat?.let { lat -> own.lon?.let { lat to it } }
        val focus = pinTracker.update(listOf(snapshot.currentUserId to (ownAt != null), snapshot.contactUserId to (peer != null)))
        val name = args.contactName ?: args.agent?.name.orEmpty()
        val people = listOfNotNull(
            ownAt?.let { SozvLivePerson("self", SozvLiveLocationStrings.text(locale, "you"), it.first, it.second, null) },
            peer?.let {
                SozvLivePerson(snapshot.contactUserId.toString(), name, it.lat, it.lon, args.contactAvatarUrl?.let(SozvAgentAvatarLoader::cached))
            },
        )
        val title: String
        val subtitle: String
        // When only one side shares, the map shows that side, and when both share, pinTracker's
        // focus picks one. own!! below holds because the earlier return guarantees a share exists
        // whenever peer is null.
        if (peer != null && (own == null || focus == snapshot.contactUserId)) {
            // A route share draws its destination, with the sharer's position as the route's
            // origin.
            val dest = if (peer.route) peer.destLat!! to peer.destLon!! else null
            livePanel.map.update(people, dest, dest?.let { peer.lat to peer.lon }, accent, isDark)
            title = SozvLiveLocationStrings.text(locale, if (peer.route) "shared_route" else "shared_location", name)
            subtitle = peer.etaRemaining(now)?.let { SozvLiveLocationStrings.eta(locale, it) }
                ?: SozvLiveLocationStrings.until(locale, peer.expiresAt)
        } else {
            val dest = if (own!!.route) own.destLat!! to own.destLon!! else null
            livePanel.map.update(people, dest, dest?.let { ownAt }, accent, isDark)
            title = SozvLiveLocationStrings.text(locale, if (own.route) "you_share_route" else "you_share_location")
            subtitle = own.etaSeconds?.let { SozvLiveLocationStrings.eta(locale, it) } ?: SozvLiveLocationStrings.until(locale, own.expiresAt)
        }
        livePanel.bind(title, subtitle, own?.let { SozvLiveLocationStrings.text(locale, "stop") }, isDark)
        livePanel.visibility = View.VISIBLE
        // Counts the ETA down and drops a share once it expires.
        main.postDelayed(liveTick, LIVE_TICK_MS)
    }

    /**
     * Either location permission is enough; without one, both are requested and
     * onRequestPermissionsResult reopens this sheet. The options are 900000 ms, 3600000 ms and
     * until stopped. Routing to the peer is offered only while a peer share exists, with the
     * peer's position as the destination.
     */
    private fun openLocation() {
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        if (!granted) {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_LOCATION)
            return
        }
        val dialog = BottomSheetDialog(
            this,
            if (isDark) com.google.android.material.R.style.Theme_Design_BottomSheetDialog
            else com.google.android.material.R.style.Theme_Design_Light_BottomSheetDialog,
        )
        val list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(16), dp(20), dp(20))
            addView(label(17f, primary).apply { text = SozvLiveLocationStrings.text(locale, "live_title_card"); typeface = Typeface.DEFAULT_BOLD })
            addView(label(13f, secondary).apply { text = SozvLiveLocationStrings.text(locale, "live_hint"); setPadding(0, dp(4), 0, dp(10)) })
        }
        fun option(key: String, durationMs: Long?, dest: SozvLiveShare? = null) {
            list.addView(button(SozvLiveLocationStrings.text(locale, key)) {
                dialog.dismiss()
                SozvLiveLocationSharing.start(this, snapshot, durationMs, dest?.lat, dest?.lon)
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        option("live_15m", 15 * 60_000L)
        option("live_1h", 60 * 60_000L)
        option("live_until_stop", null)
        peerShare?.let { option("live_route_to_peer", null, it) }
        dialog.setContentView(list)
        dialog.show()
    }

    // ---- helpers ----

    private fun t(key: String) = SozvAgentStrings.t(locale, key)

    /**
     * Metadata may come as an object or as a JSON string. A string that does not parse, or any
     * other type, gives null.
     */
    private fun meta(message: JSONObject): JSONObject? = when (val raw = message.opt("metadata")) {
        is JSONObject -> raw
        is String -> runCatching { JSONObject(raw) }.getOrNull()
        else -> null
    }

    /**
     * For example, 42 and " 42 " both give 42, while "4a" or a missing id gives null.
     */
    private fun idOf(message: JSONObject): Long? = when (val raw = message.opt("id")) {
        is Number -> raw.toLong()
        is String -> raw.trim().toLongOrNull()
        else -> null
    }

    /**
     * A message counts as deleted when is_deleted is true or deleted_at holds a non-null value.
     */
    private fun deleted(message: JSONObject) =
        message.optBoolean("is_deleted", false) || (message.has("deleted_at") && !message.isNull("deleted_at"))

    /** Own lines: this side's sends, which the server tags with the sender's user id. */
    private fun isOwn(message: JSONObject): Boolean {
        // A message without metadata is never own. An outbox match counts even before the server
        // tags the message, and a missing role defaults to "user".
        val meta = meta(message) ?: return false
        return outbox.containsKey(meta.optString("client_message_id")) ||
            (message.optString("role", "user") == "user" && meta.optLong("sender_user_id", 0L) == snapshot.currentUserId)
    }

    /**
     * The time uses 24-hour HH:mm in the device locale, and a null time gives "".
     */
    private fun clock(millis: Long?): String = millis?.let { SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(it)) }.orEmpty()

    /**
     * The time is formatted in UTC with a literal Z, so 0 gives "1970-01-01T00:00:00.000Z".
     */
    private fun iso(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis))

    private fun dp(value: Int) = SozvSnippetView.dp(this, value)

    private fun rounded(color: Int, radiusDp: Int) = GradientDrawable().apply {
        cornerRadius = dp(radiusDp).toFloat()
        setColor(color)
    }

    private fun label(size: Float, color: Int) = TextView(this).apply {
        textSize = size
        setTextColor(color)
    }

    /**
     * Icons are tinted primary. In a 44dp box, the 11dp padding leaves a 22dp glyph.
     */
    private fun icon(res: Int, onClick: () -> Unit) = ImageView(this).apply {
        setImageResource(res)
        setColorFilter(primary)
        setPadding(dp(11), dp(11), dp(11), dp(11))
        setOnClickListener { onClick() }
    }

    /**
     * Explicit params passed to addView, as the location sheet's full-width options do, replace
     * the margins set here.
     */
    private fun button(text: String, onClick: () -> Unit) = label(15f, onAccent).apply {
        this.text = text
        gravity = Gravity.CENTER
        background = rounded(accent, 18)
        setPadding(dp(16), dp(10), dp(16), dp(10))
        setOnClickListener { onClick() }
        layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { setMargins(dp(4), dp(6), dp(4), 0) }
    }

    private companion object {
        const val TAG = "NativeDirectChat"
        /**
         * onRequestPermissionsResult matches this request code.
         */
        const val REQUEST_LOCATION = 0x10CA
        /**
         * This is how often renderLive refreshes the live panel while a share is shown.
         */
        const val LIVE_TICK_MS = 15_000L
    }
}
