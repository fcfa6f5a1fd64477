/*
 * Builds a horizontal strip of round avatars: an "everyone" entry first, then one per person. bind
 * rebuilds the views only when the list or focus changes, then calls applySpeaking to restyle
 * them. applySpeaking can be called again on its own to redraw fills and rings from audio levels.
 * Tapping an entry reports its peer id, or null for everyone, through onSelect.
 */
package one.sozv.chatkit.call

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import one.sozv.chatkit.R

class NativeRoomPeopleRow(context: Context, private val onSelect: (String?) -> Unit) : LinearLayout(context) {
    // Keyed by "all" for the everyone entry and "p:<peerId>" for each person.
    private val circles = LinkedHashMap<String, TextView>()
    /**
     * Null means the everyone entry is focused.
     */
    private var selected: String? = null
    /**
     * The last list bound, used by bind's early return and by applySpeaking to look up colours.
     */
    private var people: List<NativeRoomPerson> = emptyList()

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_HORIZONTAL
    }

    fun bind(next: List<NativeRoomPerson>, focus: String?, allLabel: String) {
        // Skips rebuilding when nothing changed and views already exist, which keeps repeated
        // binds cheap.
        if (next == people && focus == selected && childCount > 0) return
        people = next
        selected = focus
        removeAllViews()
        circles.clear()
        addPerson(null, allLabel, Color.parseColor("#9DB9FF"), true)
        next.forEach { person -> addPerson(person.peerId, person.name, person.color, false) }
        // Draws the base state with no speaking rings; rings appear only on a later applySpeaking
        // call with real levels.
        applySpeaking(emptyMap())
    }

    fun applySpeaking(levels: Map<String, Double>) {
        circles.forEach { (key, view) ->
            val peer = key.takeIf { it.startsWith("p:") }?.removePrefix("p:")
            val person = people.firstOrNull { it.peerId == peer }
            // With selected = "abc", only "p:abc" is active; with selected = null, only "all" is.
            val active = if (peer == null) selected == null else selected == peer
            // A missing level counts as 0.0, the level must be strictly above the threshold, and
            // the everyone entry never counts as speaking.
            val speaking = peer?.let { (levels[it] ?: 0.0) > NativeRoomPalette.SPEAKING_LEVEL } == true
            val accent = person?.color ?: Color.parseColor("#9DB9FF")
            // The active everyone entry gets a white fill; every other fill is the dark base
            // blended 30% toward the accent.
            val avatar = if (peer == null && active) Color.WHITE else ColorUtils.blendARGB(Color.parseColor("#1D2A48"), accent, .30f)
            // Focus wins over speaking, so a focused speaker keeps a white ring rather than its
            // accent.
            val stroke = when { active -> Color.WHITE; speaking -> accent; else -> Color.TRANSPARENT }
            view.background = oval(avatar, stroke, context.dpf(2f))
            if (peer == null) {
                // The everyone icon is the left compound drawable set in addPerson.
                val icon = view.compoundDrawables.firstOrNull { it != null }
                // Dark tint keeps the icon visible on the white active fill.
                icon?.setTint(if (active) Color.parseColor("#1B2B55") else Color.WHITE)
            }
        }
    }

    private fun addPerson(peerId: String?, label: String, color: Int, isAll: Boolean) {
        val item = LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            isClickable = true
            setOnClickListener { onSelect(peerId) }
            contentDescription = label
        }
        val avatar = TextView(context).apply {
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            textSize = 15f
            setTypeface(typeface, Typeface.BOLD)
            if (isAll) {
                // mutate lets tinting this icon leave other uses of the resource untouched;
                // explicit bounds are needed because setCompoundDrawables draws with the bounds
                // already set.
                val icon = context.getDrawable(R.drawable.ic_native_people_fill)?.mutate()?.apply { setBounds(0, 0, context.dpf(18f), context.dpf(18f)) }
                setCompoundDrawables(icon, null, null, null)
                setPadding(context.dpf(11f), 0, 0, 0)
                gravity = Gravity.CENTER_VERTICAL
            } else text = nativeRoomInitial(label)
        }
        item.addView(avatar, LinearLayout.LayoutParams(context.dpf(40f), context.dpf(40f)))
        item.addView(TextView(context).apply { text = label; textSize = 10.5f; setTextColor(Color.parseColor("#E6ECFF")); maxLines = 1; ellipsize = TextUtils.TruncateAt.END; gravity = Gravity.CENTER }, LinearLayout.LayoutParams(context.dpf(52f), ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = context.dpf(4f) })
        circles[if (peerId == null) "all" else "p:$peerId"] = avatar
        // childCount is read before addView, so the first entry gets no left margin and each later
        // one gets 8dp.
        addView(item, LinearLayout.LayoutParams(context.dpf(52f), ViewGroup.LayoutParams.WRAP_CONTENT).apply { if (childCount > 0) leftMargin = context.dpf(8f) })
        if (isAll) avatar.tag = color
    }
}
