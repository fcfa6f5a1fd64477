/*
 * Builds and restyles the round call-screen controls, the avatar and the call titles, and supplies
 * their text from four language tables. Views registered through label or labelText remember their
 * string key, so relabel can rewrite all of them at once when language() changes. The mute and
 * toggle helpers take the icon that roundButton returns and reach the button through the icon's
 * parent. The avatar shows gradient initials at once and swaps in a downloaded picture on a
 * background thread, posting the result back through mainHandler.
 */
package one.sozv.chatkit

import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import kotlin.math.roundToInt

/**
 * Gives the view an oval outline matching its current bounds; with clipToOutline in defaultAvatar,
 * this clips both the initials and the picture to a circle.
 */
private class AvatarOutlineProvider : android.view.ViewOutlineProvider() {
    override fun getOutline(view: android.view.View, outline: android.graphics.Outline) {
        outline.setOval(0, 0, view.width, view.height)
    }
}

/**
 * Shared widgets and the RU/EN/ES/KA strings of the call screens.
 */
class SozvCallChrome(
    val context: android.content.Context,
    private val locale: () -> String?,
) {
    /**
     * Carries work from the avatar download thread back onto the main looper, where views may be
     * touched.
     */
    val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest; at density 2.0,
     * dp(17f) gives 34.
     */
    fun dp(value: Float): Int =
        (value * context.resources.displayMetrics.density).roundToInt()

    /**
     * Each call builds a new drawable, so recoloring one button's background leaves the others
     * untouched.
     */
    fun oval(color: Int): android.graphics.drawable.GradientDrawable =
        android.graphics.drawable.GradientDrawable().apply {
            shape = android.graphics.drawable.GradientDrawable.OVAL
            setColor(color)
        }

    /** Views whose description or text follows the current language. */
    private val labels = mutableMapOf<android.view.View, String>()
    /**
     * Holds each text view's key and a formatter that is applied after translation, so relabel can
     * rebuild decorated text as well as plain text.
     */
    private val texts = mutableMapOf<TextView, Pair<String, (String) -> String>>()
    /**
     * Starts null so the first relabel always rewrites every view, since language() never returns
     * null.
     */
    private var labelsLanguage: String? = null

    /**
     * Registering the same view again replaces its key, which is how the mute and toggle helpers
     * switch its description. The maps keep strong references to these views for as long as this
     * object lives.
     */
    fun label(view: android.view.View, key: String) {
        labels[view] = key
        view.contentDescription = t(key)
    }

    fun labelText(view: TextView, key: String, format: (String) -> String = { it }) {
        texts[view] = key to format
        view.text = format(t(key))
    }

    /**
     * Cheap to call often: it does nothing unless language() differs from the last language it
     * applied. Views registered since then already received text in the current language at
     * registration.
     */
    fun relabel() {
        val lang = language()
        if (lang == labelsLanguage) return
        labelsLanguage = lang
        labels.forEach { (view, key) -> view.contentDescription = t(key) }
        texts.forEach { (view, pair) -> view.text = pair.second(t(pair.first)) }
    }

    /** A round, tappable button with a small centered icon. */
    fun roundButton(
        iconRes: Int,
        fill: Int,
        descriptionKey: String,
        onTap: () -> Unit,
    ): Pair<FrameLayout, ImageView> {
        val image = ImageView(context).apply {
            setImageResource(iconRes)
            setColorFilter(Color.WHITE)
        }
        val button = FrameLayout(context).apply {
            background = oval(fill)
            isClickable = true
            isFocusable = true
            setOnClickListener { onTap() }
            // The icon is fixed at 17dp and centered; the button's own size comes from whatever
            // layout params the caller gives it.
            addView(image, FrameLayout.LayoutParams(dp(17f), dp(17f), Gravity.CENTER))
            label(this, descriptionKey)
        }
        // Both views are returned because the mute and toggle helpers take the icon and find the
        // button as its parent.
        return button to image
    }

    /**
     * When muted, the microphone icon is crossed out and tinted red on a pale red disk. The
     * description switches to the action a tap would now perform, which is "unmute" while muted.
     */
    fun applyMuteButton(icon: ImageView, muted: Boolean) {
        icon.setImageResource(
            if (muted) R.drawable.ic_native_microphone_slash
            else R.drawable.ic_native_microphone,
        )
        icon.setColorFilter(if (muted) Color.parseColor("#E5484D") else Color.WHITE)
        (icon.parent as? android.view.View)?.let {
            // If the icon has no parent view yet, only the icon itself changes.
            it.background = oval(if (muted) Color.parseColor("#FFE4E4") else IDLE)
            label(it, if (muted) "unmute" else "mute")
        }
    }

    /**
     * When on, the disk turns white and the icon dark so that it stays visible; when off, the
     * button returns to the IDLE fill with a white icon. The caller passes the key, so it can
     * choose the action label for the new state.
     */
    fun applyToggleButton(icon: ImageView, on: Boolean, descriptionKey: String) {
        icon.setColorFilter(if (on) Color.parseColor("#1B2B55") else Color.WHITE)
        (icon.parent as? android.view.View)?.let {
            it.background = oval(if (on) Color.WHITE else IDLE)
            label(it, descriptionKey)
        }
    }

    /** Elapsed time, with hours only when there are any. */
    fun formatClock(seconds: Int): String {
        // Example: 3725 seconds gives hours 1, minutes 62 % 60 = 2 and secs 5, so "1:02:05"; 125
        // seconds gives "02:05". Locale.US keeps the digits ASCII whatever the device locale is.
        val hours = seconds / 3600
        val minutes = seconds / 60 % 60
        val secs = seconds % 60
        return if (hours > 0) {
            String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, secs)
        } else {
            String.format(java.util.Locale.US, "%02d:%02d", minutes, secs)
        }
    }

    /** The room label, or else the first word of [fullTitle]. */
    fun shortTitle(call: SozvOngoingCall): String {
        // A blank room code counts as none, so a room of "  " falls through to the caller name. A
        // room of " 42 " becomes "Room 42" in English.
        val room = call.roomCode?.trim()?.takeIf { it.isNotEmpty() }
        if (room != null) return "${t("room")} $room"
        val title = fullTitle(call)
        // Picks the first non-blank piece of the full title, and returns the full title unchanged
        // if there is none.
        return title.split(*charArrayOf()).firstOrNull { it.isNotBlank() } ?: title
    }

    /** The room label, or else the caller's name, or else the generic call label. */
    fun fullTitle(call: SozvOngoingCall): String {
        val room = call.roomCode?.trim()?.takeIf { it.isNotEmpty() }
        if (room != null) return "${t("room")} $room"
        // A caller name made only of whitespace yields the translated generic call label instead.
        return call.callerName.trim().ifEmpty { t("call") }
    }

    /**
     * The wrapper has no fixed size; its text is 12sp bold white over a gradient running from top
     * left to bottom right.
     */
    fun defaultAvatar(name: String, url: String?): android.view.View {
        val wrapper = FrameLayout(context).apply {
            background = android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
                intArrayOf(Color.parseColor("#5A82EA"), Color.parseColor("#8A5CC7")),
            ).apply { shape = android.graphics.drawable.GradientDrawable.OVAL }
            clipToOutline = true
            outlineProvider = AvatarOutlineProvider()
        }
        // Takes the first character of at most two non-blank pieces of the name and uppercases
        // them.
        val initials = name.split(*charArrayOf()).filter { it.isNotBlank() }.take(2)
            .joinToString("") { it.take(1) }.uppercase()
        val text = TextView(context).apply {
            this.text = initials.ifEmpty { "" }
            gravity = Gravity.CENTER
            textSize = 12f
            typeface = android.graphics.Typeface.DEFAULT_BOLD
            setTextColor(Color.WHITE)
        }
        wrapper.addView(text, FrameLayout.LayoutParams(-1, -1))
        // Only http and https addresses start a download; any other url, or null, leaves just the
        // initials.
        val imageUrl = url?.trim()?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
        if (imageUrl != null) {
            // The image is added after the text so that it covers the initials once visible. It
            // starts hidden, so nothing blank shows while the picture loads.
            val image = ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                visibility = android.view.View.GONE
            }
            wrapper.addView(image, FrameLayout.LayoutParams(-1, -1))
            // The picture loads in the background; the initials stay if it fails.
            Thread {
                // runCatching turns any network or decoding exception into null. A stream that
                // does not decode also yields null, and in both cases the picture stays hidden.
                val bitmap = runCatching {
                    val conn = java.net.URL(imageUrl).openConnection() as java.net.HttpURLConnection
                    conn.connectTimeout = 8_000
                    conn.readTimeout = 8_000
                    // Lets the host adjust the connection before it is read; this step is skipped
                    // when no decorator is set.
                    SozvChatKit.connectionDecorator?.invoke(conn)
                    try {
                        conn.inputStream.use { BitmapFactory.decodeStream(it) }
                    } finally {
                        // disconnect runs even when reading throws, releasing the connection.
                        conn.disconnect()
                    }
                }.getOrNull()
                // View updates must happen on the main thread, hence the post. The thread is never
                // cancelled, so the post may arrive after the avatar has left the screen.
                if (bitmap != null) mainHandler.post {
                    image.setImageBitmap(bitmap)
                    image.visibility = android.view.View.VISIBLE
                }
            }.start()
        }
        return wrapper
    }

    /**
     * Uses the supplier's value, or the device language when the supplier returns null, cut to a
     * lowercase two-letter prefix: "es-MX" becomes "es".
     */
    fun language(): String = (locale() ?: java.util.Locale.getDefault().language)
        .lowercase().take(2)

    /**
     * Reads the language on every lookup, so new text follows a changed locale at once; views that
     * already exist need relabel.
     */
    fun t(key: String): String {
        val table = when (language()) {
            "" -> RU
            "" -> ES
            "" -> KA
            else -> EN
        }
        // A key missing from the chosen table falls back to the English table and then to the key
        // itself, so an unknown key "foo" shows as "foo".
        return table[key] ?: EN[key] ?: key
    }

    companion object {
        /**
         * The four tables share one key set, and the English table also serves as the fallback
         * inside t.
         */
        private val RU = mapOf(
            "mute" to "Выключить микрофон",
            "unmute" to "Включить микрофон",
            "video_on" to "Включить камеру",
            "video_off" to "Выключить камеру",
            "speaker_on" to "Включить громкую связь",
            "speaker_off" to "Выключить громкую связь",
            "float" to "Открепить в плавающее окно",
            "show_task" to "Показать задачу в работе",
            "show_call" to "Показать звонок",
            "pin" to "Закрепить сверху",
            "expand" to "Развернуть звонок",
            "hint" to "Перетащите к верху, чтобы закрепить",
            "you" to "",
            "participants" to "",
            "task_pause" to "",
            "task_resume" to "",
            "task_done" to "Я сделал",
            "task_photo" to "",
            "ai_line" to "AI анализирует звонок",
            "ai_line_hint" to "→ обращение",
            "end" to "Завершить звонок",
            "open" to "Вернуться к звонку",
            "call" to "",
            "room" to "",
            "connecting" to "",
            "mic_on_badge" to "Микрофон вкл.",
            "mic_off_badge" to "Микрофон выкл.",
            "remote_video" to "Видео собеседника",
        )
        private val EN = mapOf(
            "mute" to "Mute microphone",
            "unmute" to "Unmute microphone",
            "video_on" to "Turn camera on",
            "video_off" to "Turn camera off",
            "speaker_on" to "Turn speaker on",
            "speaker_off" to "Turn speaker off",
            "float" to "Pop out to floating window",
            "show_task" to "Show task in progress",
            "show_call" to "Show call",
            "pin" to "Pin to top",
            "expand" to "Expand call",
            "hint" to "Drag to the top to pin",
            "you" to "You",
            "participants" to "Participants",
            "task_pause" to "Pause",
            "task_resume" to "Resume",
            "task_done" to "Done",
            "task_photo" to "Photo report",
            "ai_line" to "AI is analyzing this call",
            "ai_line_hint" to "→ support ticket",
            "end" to "End call",
            "open" to "Return to call",
            "call" to "Call",
            "room" to "Room",
            "connecting" to "connecting…",
            "mic_on_badge" to "",
            "mic_off_badge" to "",
            "remote_video" to "Their video",
        )
        private val ES = mapOf(
            "mute" to "Silenciar micrófono",
            "unmute" to "Activar micrófono",
            "video_on" to "Encender cámara",
            "video_off" to "Apagar cámara",
            "speaker_on" to "Activar altavoz",
            "speaker_off" to "Desactivar altavoz",
            "float" to "Abrir en ventana flotante",
            "show_task" to "Mostrar tarea en curso",
            "show_call" to "Mostrar llamada",
            "pin" to "Fijar arriba",
            "expand" to "Ampliar llamada",
            "hint" to "Arrastre hacia arriba para fijar",
            "you" to "Usted",
            "participants" to "Participantes",
            "task_pause" to "Pausa",
            "task_resume" to "Continuar",
            "task_done" to "Hecho",
            "task_photo" to "Informe con foto",
            "ai_line" to "La IA analiza esta llamada",
            "ai_line_hint" to "→ ticket de soporte",
            "end" to "Finalizar llamada",
            "open" to "Volver a la llamada",
            "call" to "Llamada",
            "room" to "Sala",
            "connecting" to "conectando…",
            "mic_on_badge" to "Micrófono activado",
            "mic_off_badge" to "Micrófono desactivado",
            "remote_video" to "Vídeo del contacto",
        )
        private val KA = mapOf(
            "mute" to "მიკროფონის დადუმება",
            "unmute" to "მიკროფონის ჩართვა",
            "video_on" to "კამერის ჩართვა",
            "video_off" to "კამერის გამორთვა",
            "speaker_on" to "დინამიკის ჩართვა",
            "speaker_off" to "დინამიკის გამორთვა",
            "float" to "მცურავ ფანჯარაში გატანა",
            "show_task" to "მიმდინარე დავალების ჩვენება",
            "show_call" to "ზარის ჩვენება",
            "pin" to "ზემოთ მიმაგრება",
            "expand" to "ზარის გაშლა",
            "hint" to "მისამაგრებლად გადაათრიეთ ზემოთ",
            "you" to "",
            "participants" to "",
            "task_pause" to "",
            "task_resume" to "",
            "task_done" to "",
            "task_photo" to "",
            "ai_line" to "AI აანალიზებს ზარს",
            "ai_line_hint" to "→ მიმართვა",
            "end" to "ზარის დასრულება",
            "open" to "ზარში დაბრუნება",
            "call" to "",
            "room" to "",
            "connecting" to "",
            "mic_on_badge" to "მიკროფონი ჩართულია",
            "mic_off_badge" to "მიკროფონი გამორთულია",
            "remote_video" to "თანამოსაუბრის ვიდეო",
        )
        /**
         * Translucent white fill for buttons in their idle state, shared by the mute and toggle
         * helpers.
         */
        val IDLE = Color.parseColor("#33FFFFFF")
        /**
         * The same red that applyMuteButton uses to tint the muted icon.
         */
        val END_RED = Color.parseColor("#E5484D")
    }
}
