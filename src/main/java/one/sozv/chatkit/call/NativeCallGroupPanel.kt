/*
 * Builds the group-call badge on the call screen and refreshes it. It also opens bottom sheets for
 * the participants list and for a directory of people to add to the call or transfer it to. render
 * stores the call id and locale and makes this panel the companion's one weakly held shown panel.
 * changed then re-runs refresh when that call's group state changes. refresh hides the panel when
 * SozvGroupPlan returns no badge, and it refills the participants sheet only while that sheet is
 * showing.
 */
package one.sozv.chatkit.call

import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.lang.ref.WeakReference

/**
 * A tenant room's group call on the call screen: the badge and its button, the participants list,
 * and the directory that adds a person to the call or transfers the call to one.
 */
internal class NativeCallGroupPanel(private val screen: NativeCallActivity) {
    private var callId: String? = null
    /**
     * Looked up again on every access, so it follows the latest group for callId; it is null
     * before render or when that id has no group.
     */
    private val session get() = SozvGroupCalls.get(callId)
    private var locale: String? = null
    /**
     * The last participants sheet opened, kept so refresh can refill it while it is still showing.
     */
    private var list: Pair<BottomSheetDialog, LinearLayout>? = null
    private val initials = LinearLayout(screen).apply { gravity = Gravity.CENTER_VERTICAL }
    private val summary = screen.text("", 14f)
    private val hold = screen.text("", 13f).apply { setTextColor(HoldPalette.heldTint) }
    private val button = screen.pillButton("", HoldPalette.optionBg) { showList() }
    val view = LinearLayout(screen).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        visibility = View.GONE
        addView(LinearLayout(screen).apply { gravity = Gravity.CENTER_VERTICAL; addView(initials); addView(summary) })
        addView(hold)
        addView(button, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = screen.dpf(8f) })
    }

    /** Shows the group of the shown call, whose states then re-render the badge and an open list. */
    fun render(s: NativeCallScreenSnapshot) {
        callId = s.callId
        locale = s.callMeta?.locale
        // Only the most recently rendered panel receives changed; the weak reference lets a
        // finished screen's panel be collected.
        shown = WeakReference(this)
        refresh()
    }

    private fun refresh() {
        val badge = SozvGroupPlan.badge(session?.state, session?.me, null, locale)
        view.visibility = if (badge != null) View.VISIBLE else View.GONE
        // The open list is refilled before the null-badge return, so a showing sheet still updates
        // when the badge goes away.
        list?.takeIf { it.first.isShowing }?.let { fillList(it.second) }
        badge ?: return
        // Cleared first so repeated refreshes do not stack circles; each circle's colour comes
        // from its index, so the first uses tile(0) and the second tile(1).
        initials.removeAllViews()
        badge.initials.forEachIndexed { i, letters ->
            initials.addView(screen.text(letters, 11f, bold = true).apply {
                gravity = Gravity.CENTER
                background = oval(NativeRoomPalette.tile(i))
            }, LinearLayout.LayoutParams(screen.dpf(28f), screen.dpf(28f)).apply { marginEnd = screen.dpf(4f) })
        }
        summary.text = badge.summary
        summary.visibility = if (badge.summary != null) View.VISIBLE else View.GONE
        hold.text = badge.holdText
        hold.visibility = if (badge.holdText != null) View.VISIBLE else View.GONE
        button.text = badge.buttonLabel
    }

    private fun showList() {
        val sheet = screen.sheet()
        // Stored before filling so later refreshes reach this sheet; opening the list again
        // replaces the reference.
        list = sheet
        fillList(sheet.second)
        sheet.first.show()
    }

    /** The visible participants with their status, then "add" and "transfer" as the plan allows. */
    private fun fillList(body: LinearLayout) = with(screen) {
        // Without a state it returns before clearing, so the rows already shown stay.
        val state = session?.state ?: return@with
        val me = session?.me
        body.removeAllViews()
        body.addView(text(NativeCallL10n.t("Participants", locale), 20f, bold = true))
        SozvGroupPlan.visible(state, me).forEach { p ->
            val (label, tone) = SozvGroupPlan.status(p, p.peer == me, null, locale)
            body.addRow(LinearLayout(screen).apply {
                // listOfNotNull drops missing parts, so a name with no kind text shows alone, and
                // a name with kind text becomes "name · kind".
                addView(text(listOfNotNull(p.name, SozvGroupText.kind(p.kind, locale)).joinToString(" · "), 15f), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                // getValue needs an entry in TONES for every tone the plan returns.
                addView(text(label, 14f).apply { setTextColor(TONES.getValue(tone)) })
            })
        }
        if (SozvGroupPlan.canAdd(state, me, null)) {
            body.addRow(pillButton(NativeCallL10n.t("Add to call", locale), HoldPalette.merge) { showDirectory(SozvGroupDirectoryMode.ADD) })
        }
        if (SozvGroupPlan.canTransfer(state, me, null)) {
            body.addRow(pillButton(SozvDeskTransferText.action(locale), HoldPalette.optionBg) { showDirectory(SozvGroupDirectoryMode.TRANSFER) })
        }
    }

    /** The directory's sections; an enabled item sends the mode's action for it. */
    private fun showDirectory(mode: SozvGroupDirectoryMode) = with(screen) {
        // Captured once, so the callback and act use the same session even if the getter later
        // returns another.
        val session = session ?: return@with
        val (dialog, body) = sheet()
        val title = if (mode == SozvGroupDirectoryMode.ADD) NativeCallL10n.t("Add to call", locale) else SozvDeskTransferText.action(locale)
        body.addView(text(title, 20f, bold = true))
        session.directory(mode) { sections ->
            sections.forEach { section ->
                body.addRow(text(section.title, 13f).apply { setTextColor(HoldPalette.secondary) })
                section.items.forEach { item ->
                    val label = listOfNotNull(item.name, item.subtitle ?: SozvGroupText.kind(item.kind, locale), item.status).joinToString(" · ")
                    body.addRow(pillButton(label, HoldPalette.optionBg) {
                        // The sheet closes before the action is sent.
                        dialog.dismiss()
                        session.act(mode, item)
                    }.apply {
                        // Disabled items stay listed at half opacity but cannot be tapped.
                        isEnabled = !item.disabled
                        alpha = if (item.disabled) 0.5f else 1f
                    })
                }
            }
        }
        dialog.show()
    }

    companion object {
        private var shown = WeakReference<NativeCallGroupPanel>(null)

        /** Re-renders the open call screen's group after a state of [callId]'s group; main thread. */
        fun changed(callId: String) {
            // Ignored when the shown panel belongs to another call or its activity is destroyed.
            shown.get()?.takeIf { it.callId == callId && !it.screen.isDestroyed }?.refresh()
        }

        /**
         * Colours for the status labels in the participants list, one for each plan tone.
         */
        private val TONES = mapOf(
            SozvGroupPlan.Tone.OK to NativeCallIncomingChrome.ACCEPT_COLOR,
            SozvGroupPlan.Tone.RING to HoldPalette.heldTint,
            SozvGroupPlan.Tone.BAD to HoldPalette.decline,
            SozvGroupPlan.Tone.MUTED to HoldPalette.secondary,
        )
    }
}
