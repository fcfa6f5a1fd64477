/*
 * Shows a snippet's details in a dialog tied to the hosting Activity, and keeps a process-wide
 * registry of the open dialogs so later calls can refresh or close them. show resolves the
 * Activity and builds a SheetUi. For RIDE snippets the SheetUi uses a full-screen Dialog; for
 * every other type it uses a BottomSheetDialog. It lays out a scrolling content column and a
 * footer, renders the snippet into them, registers itself and shows the dialog. update rebinds
 * registered sheets by snippet id, and each dialog's dismiss listener removes its entry. Actions
 * from the body and the footer button go through one host listener, which closes the dialog for
 * every id except "open" before forwarding the action.
 */
package one.sozv.chatkit

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Detail viewer for a [SozvSnippet]. Ride snippets open in a full-screen dialog
 * (with a map preview when the snippet has a map point); every other type opens
 * in a bottom sheet.
 *
 * ```kotlin
 * SozvSnippetDetailSheet.show(context, snippet, accent, onAccent, isDark, listener)
 * ```
 *
 * Returns `false` when no usable Activity is reachable from the context
 * (Application/Service context without [android.app.Activity] in the wrapper chain)
 * or when that Activity is finishing.
 *
 * Open fresh via [show] and refresh through the snippet's [SozvSnippet.id].
 */
object SozvSnippetDetailSheet {
    @JvmStatic
    fun show(
        context: Context,
        snippet: SozvSnippet,
        accent: Int,
        onAccent: Int,
        isDarkTheme: Boolean?,
        onAction: SozvSnippetActionListener?,
    ): Boolean {
        // Uses findActivity, which returns null when no Activity wraps the context, so an
        // Application or Service context makes show return false.
        val activity = findActivity(context) ?: return false
        // A finishing Activity is rejected before any views or dialogs are built, and nothing is
        // added to the registry.
        if (activity.isFinishing) return false
        // The SheetUi adds itself to the registry inside its own show(), so callers never touch
        // the list directly.
        SheetUi(activity, snippet, accent, onAccent, isDarkTheme, onAction).show()
        return true
    }

    /** Convenience overload that uses the default accent and a white on-accent color. */
    @JvmStatic
    fun show(
        context: Context,
        snippet: SozvSnippet,
        onAction: SozvSnippetActionListener?,
    ): Boolean = show(context, snippet, SozvSnippetView.DEFAULT_ACCENT, Color.WHITE, null, onAction)

    /**
     * Refresh every open sheet whose current [SheetUi.snippetId] equals
     * [SozvSnippet.id]. Returns the number of sheets rebound. Pass an empty
     * id to match nothing (returns 0).
     */
    @JvmStatic
    fun update(snippet: SozvSnippet): Int {
        // An empty id returns 0 before pruning, so the registry is left exactly as it was.
        if (snippet.id.isEmpty()) return 0
        // Pruning comes first so that sheets whose Activity is already destroyed are never rebound
        // or counted.
        open.removeAll { it.owner.isDestroyed }
        var n = 0
        // Walks a snapshot, so changes to the registry made while rebinding cannot disturb the
        // loop.
        for (ui in open.toList()) {
            // Several sheets can share an id. With two open sheets for id "a", both are rebound
            // and the call returns 2.
            if (ui.snippetId == snippet.id) {
                ui.rebind(snippet)
                n++
            }
        }
        return n
    }

    /** True when a sheet for [snippetId] is currently open. */
    @JvmStatic
    fun isShowing(snippetId: String): Boolean = open.any { it.snippetId == snippetId }

    /** Dismiss every sheet this viewer opened. */
    @JvmStatic
    fun dismissAll() {
        // Dismissing a sheet fires its dismiss listener, which removes it from the registry, so
        // the loop walks a copy instead of the live list.
        for (ui in open.toList()) ui.dismiss()
    }

    /**
     * Dismisses every sheet whose `owner` matches [activity] and drops those,
     * along with sheets of destroyed activities, from the registry.
     */
    internal fun dismissFor(activity: Activity) {
        // filter builds a new list, so dismissing inside the loop does not iterate the registry
        // while it changes.
        for (ui in open.filter { it.owner === activity }) ui.dismiss()
        // Entries are removed here at once instead of waiting for each dismiss listener, and
        // sheets of any destroyed Activity are dropped along the way.
        open.removeAll { it.owner === activity || it.owner.isDestroyed }
    }

    /** Walks the [ContextWrapper] chain to the hosting Activity, if any. */
    private fun findActivity(context: Context): Activity? {
        // A ContextThemeWrapper around an Activity unwraps in one step. An Application context
        // unwraps to a base context that is neither an Activity nor a ContextWrapper, so the walk
        // returns null.
        var ctx: Context = context
        while (ctx !is Activity) {
            if (ctx !is ContextWrapper) return null
            ctx = ctx.baseContext
        }
        return ctx
    }

    /** Registry of open sheets. */
    private val open = mutableListOf<SheetUi>()

    /**
     * Owns one dialog and the views inside it for a single sheet. snippet is the only mutable
     * input, and rebind swaps it and re-renders into the same views.
     */
    private class SheetUi(
        private val activity: Activity,
        private var snippet: SozvSnippet,
        private val accent: Int,
        private val onAccent: Int,
        private val isDarkTheme: Boolean?,
        private val onAction: SozvSnippetActionListener?,
    ) {
        // The effective theme comes from SozvSnippetView.resolveDark, given the caller's optional
        // flag. The palette below is chosen from that result.
        private val isDark = SozvSnippetView.resolveDark(activity, isDarkTheme)
        private val p = SnippetPalette.of(isDark)
        // Fixed at construction: a later rebind with a snippet of another type keeps the layout
        // chosen here.
        private val fullScreen = snippet.type == SozvSnippet.Type.RIDE

        // Ride sheets use a plain platform Material theme without an action bar so the dialog can
        // fill the screen. Other sheets use the Material bottom-sheet dialog themes.
        private val dialog: Dialog =
            if (fullScreen) {
                Dialog(
                    activity,
                    if (isDark) android.R.style.Theme_Material_NoActionBar else android.R.style.Theme_Material_Light_NoActionBar,
                )
            } else {
                BottomSheetDialog(
                    activity,
                    if (isDark) {
                        com.google.android.material.R.style.Theme_Design_BottomSheetDialog
                    } else {
                        com.google.android.material.R.style.Theme_Design_Light_BottomSheetDialog
                    },
                )
            }

        /** Snippet this sheet is currently bound to. Drives [SozvSnippetDetailSheet.update]. */
        val snippetId: String get() = snippet.id

        /** Owning activity. */
        val owner: Activity get() = activity

        private val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        private val footer = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        private val body = SozvSnippetView(activity)
        private val headerTitle = TextView(activity)
        private val headerOrder = TextView(activity)
        private var handleHeader: View? = null // non-null ⇒ non-ride branch (bottom sheet)
        private var map: SnippetMapView? = null
        private var mapFrame: View? = null
        private val hostListener =
            SozvSnippetActionListener { action ->
                // Every action except `open` closes the sheet before it is forwarded.
                if (action.id != "open" && dialog.isShowing) dialog.dismiss()
                // onAction may be null; in that case the action only closes the sheet, or does
                // nothing for "open".
                onAction?.onAction(action)
            }

        private fun dp(v: Int) = SozvSnippetView.dp(activity, v)

        fun dismiss() {
            // The guard makes dismiss a no-op for a dialog that is already gone, so dismissAll and
            // dismissFor can call it freely.
            if (dialog.isShowing) dialog.dismiss()
        }

        fun show() {
            // These body flags are set before the branch below because both layouts call render,
            // which binds the body.
            body.darkTheme = isDarkTheme
            body.detail = true
            body.hidesSource = fullScreen

            if (fullScreen) showFullScreen() else showSheet()

            // Registration happens after the views are built and right before the dialog shows.
            // The listener undoes it on any dismissal, whether from a button, back or outside
            // touch.
            dialog.setOnDismissListener { open.remove(this) }
            open.add(this)
            dialog.show()
        }

        private fun showFullScreen() {
            // The same fill paints the root and the window background, so no other color shows
            // behind the edge-to-edge layout.
            val fill = Color.parseColor(if (isDark) "#14131C" else "#F2F4F8")
            val root =
                LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    setBackgroundColor(fill)
                }
            val header =
                LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                }
            // The back button closes only this dialog.
            header.addView(
                roundButton(
                    R.drawable.ic_native_chevron_left,
                    SozvSnippetStrings.t("back"),
                ) { dialog.dismiss() },
                LinearLayout.LayoutParams(dp(40), dp(40)),
            )
            // The title and order lines are single-line and end-ellipsized, so long labels cannot
            // grow the header.
            headerTitle.apply {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                setTextColor(p.primary)
                typeface = Typeface.DEFAULT_BOLD
                includeFontPadding = false
                gravity = Gravity.CENTER
                setSingleLine(true)
                ellipsize = TextUtils.TruncateAt.END
            }
            headerOrder.apply {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                setTextColor(p.secondary)
                includeFontPadding = false
                gravity = Gravity.CENTER
                setSingleLine(true)
                ellipsize = TextUtils.TruncateAt.END
                setPadding(0, dp(3), 0, 0)
            }
            // The centred pill takes all width left between the two 40dp buttons (weight 1 with
            // width 0).
            header.addView(
                LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER
                    minimumHeight = dp(44)
                    setPadding(dp(14), dp(5), dp(14), dp(5))
                    background = SozvSnippetView.rounded(p.cardFill, dp(22), p.cardStroke)
                    addView(headerTitle)
                    addView(headerOrder)
                },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginStart = dp(10)
                    marginEnd = dp(10)
                },
            )
            // Unlike back, close calls dismissFor, which closes every registered sheet of this
            // Activity.
            header.addView(
                roundButton(
                    R.drawable.ic_native_xmark,
                    SozvSnippetStrings.t("close"),
                ) { SozvSnippetDetailSheet.dismissFor(activity) },
                LinearLayout.LayoutParams(dp(40), dp(40)),
            )
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            root.addView(header, LinearLayout.LayoutParams(-1, -2))
            content.setPadding(dp(16), dp(8), dp(16), dp(16))
            // Height 0 with weight 1 lets the scroll area take all space the header and footer
            // leave, which keeps the footer pinned to the bottom.
            root.addView(
                ScrollView(activity).apply {
                    isVerticalScrollBarEnabled = false
                    addView(content, FrameLayout.LayoutParams(-1, -2))
                },
                LinearLayout.LayoutParams(-1, 0, 1f),
            )
            footer.background =
                GradientDrawable().apply { setColor(if (isDark) Color.parseColor("#1C1B26") else Color.WHITE) }
            root.addView(View(activity).apply { setBackgroundColor(p.divider) }, LinearLayout.LayoutParams(-1, dp(1)))
            root.addView(footer, LinearLayout.LayoutParams(-1, -2))
            // The window is edge-to-edge, so system bar and cutout sizes are added to the
            // paddings. For example, a top inset of 24px gives a header top padding of 24px plus
            // 8dp.
            ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
                val bars =
                    insets.getInsets(
                        WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout(),
                    )
                header.setPadding(dp(16) + bars.left, bars.top + dp(8), dp(16) + bars.right, dp(8))
                content.setPadding(dp(16) + bars.left, dp(8), dp(16) + bars.right, dp(16))
                footer.setPadding(dp(16) + bars.left, dp(10), dp(16) + bars.right, dp(8) + bars.bottom)
                insets
            }
            // Fallback paddings used until the first insets are dispatched.
            header.setPadding(dp(16), dp(32), dp(16), dp(8))
            footer.setPadding(dp(16), dp(10), dp(16), dp(24))
            render()
            // render runs before setContentView, so the content is populated when the dialog first
            // lays out.
            dialog.setContentView(root, ViewGroup.LayoutParams(-1, -1))
            dialog.window?.apply {
                setLayout(-1, -1)
                setBackgroundDrawable(ColorDrawable(fill))
                // Turning off decor fitting is what makes the insets listener above necessary.
                // Light bar icons are requested only on the light theme.
                WindowCompat.setDecorFitsSystemWindows(this, false)
                statusBarColor = Color.TRANSPARENT
                navigationBarColor = Color.TRANSPARENT
                WindowInsetsControllerCompat(this, decorView).apply {
                    isAppearanceLightStatusBars = !isDark
                    isAppearanceLightNavigationBars = !isDark
                }
            }
        }

        private fun roundButton(
            icon: Int,
            label: String,
            onClick: () -> Unit,
        ): View =
            FrameLayout(activity).apply {
                // The circular background uses the card fill and stroke, so the buttons match the
                // header pill.
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(p.cardFill); setStroke(dp(1), p.cardStroke) }
                isClickable = true
                isFocusable = true
                contentDescription = label
                setOnClickListener { onClick() }
                addView(
                    ImageView(activity).apply {
                        setImageResource(icon)
                        imageTintList = ColorStateList.valueOf(p.primary)
                        // The icon is hidden from accessibility because the frame already carries
                        // the label as its content description.
                        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    },
                    FrameLayout.LayoutParams(dp(16), dp(16), Gravity.CENTER),
                )
            }

        private fun showSheet() {
            val sheet =
                LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    background =
                        GradientDrawable().apply {
                            setColor(p.sheetFill)
                            // The eight values are x/y radii for the top-left, top-right,
                            // bottom-right and bottom-left corners, in that order. Only the two
                            // top corners are rounded, by 24dp.
                            cornerRadii =
                                floatArrayOf(
                                    dp(24).toFloat(),
                                    dp(24).toFloat(),
                                    dp(24).toFloat(),
                                    dp(24).toFloat(),
                                    0f,
                                    0f,
                                    0f,
                                    0f,
                                )
                        }
                    // Clipping to the background outline keeps scrolled children inside the
                    // rounded top corners.
                    clipToOutline = true
                    outlineProvider = ViewOutlineProvider.BACKGROUND
                }
            val grabHost =
                FrameLayout(activity).apply {
                    addView(
                        ScrollView(activity).apply {
                            // isFillViewport stretches content to the viewport when it is shorter
                            // than the scroll area.
                            isFillViewport = true
                            isVerticalScrollBarEnabled = false
                            addView(content, FrameLayout.LayoutParams(-1, -2))
                        },
                        FrameLayout.LayoutParams(-1, -2),
                    )
                    // The close button is overlaid at the top end of the scroll host, so it stays
                    // in place while the content scrolls under it.
                    addView(
                        closeButton(),
                        FrameLayout.LayoutParams(dp(36), dp(36), Gravity.END or Gravity.TOP).apply {
                            setMargins(0, dp(12), dp(14), 0)
                        },
                    )
                }
            // Weight 1 lets the scroll host shrink when the sheet is limited in height, which
            // keeps the footer visible.
            sheet.addView(grabHost, LinearLayout.LayoutParams(-1, -2, 1f))
            sheet.addView(footer, LinearLayout.LayoutParams(-1, -2))
            // Only navigation bars and the cutout are applied here; the status bar is left to the
            // bottom-sheet container. The bottom inset is added to the footer's 16dp bottom
            // padding.
            ViewCompat.setOnApplyWindowInsetsListener(sheet) { v, insets ->
                val bars = insets.getInsets(WindowInsetsCompat.Type.navigationBars() or WindowInsetsCompat.Type.displayCutout())
                v.setPadding(bars.left, 0, bars.right, 0)
                val pad = dp(16)
                footer.setPadding(pad, 0, pad, bars.bottom + pad)
                insets
            }
            // Match the body's horizontal margin (dp(16)) so the button column
            // aligns with body cards.
            footer.setPadding(dp(16), 0, dp(16), dp(16))
            render()
            // showSheet runs only when fullScreen is false, and in that case the dialog was built
            // as a BottomSheetDialog.
            val bottom = dialog as BottomSheetDialog
            bottom.setContentView(sheet, ViewGroup.LayoutParams(-1, -2))
            bottom.setOnShowListener {
                // The Material sheet container is made transparent so the sheet's own rounded
                // background is what shows.
                bottom.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
                    ?.background = ColorDrawable(Color.TRANSPARENT)
                // skipCollapsed with STATE_EXPANDED opens the sheet fully, and a downward drag
                // hides it without stopping at a peek height.
                bottom.behavior.skipCollapsed = true
                bottom.behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }

        // Reuses every view already built. Only the snippet-dependent parts change in render.
        fun rebind(next: SozvSnippet) {
            snippet = next
            render()
        }

        // Can run repeatedly. The body, handle and map are inserted once and then updated, while
        // the footer is cleared and rebuilt on every call.
        private fun render() {
            if (fullScreen) renderRide() else renderSheet()
            body.bind(snippet, accent, onAccent, true, false, false, hostListener)
            footer.removeAllViews()
            // When the snippet has no primary action, the footer gets no button.
            val action = SozvSnippetView.primaryAction(snippet)
            if (action != null) {
                footer.addView(
                    footerButton(action),
                    LinearLayout.LayoutParams(-1, -2).apply { topMargin = if (fullScreen) 0 else dp(10) },
                )
            }
            // Only the ride layout adds the centred confidentiality and emergency line under the
            // button.
            if (fullScreen) {
                footer.addView(
                    TextView(activity).apply {
                        text = "${SozvSnippetStrings.t("confidential")} · ${SozvSnippetStrings.t("emergency")}"
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                        setTextColor(p.secondary)
                        gravity = Gravity.CENTER
                    },
                    LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) },
                )
            }
        }

        private fun renderRide() {
            // The header falls back to the localized "my_ride" text when the snippet has no source
            // label.
            headerTitle.text = snippet.source?.label ?: SozvSnippetStrings.t("my_ride")
            // With no order number the text becomes null and the line is hidden, so the header
            // shows the title alone.
            headerOrder.text = snippet.orderNumber?.let { SozvSnippetStrings.t("order_no") + it }
            headerOrder.visibility = if (snippet.orderNumber == null) View.GONE else View.VISIBLE
            // The map is created once and inserted at index 0, above the body, then updated in
            // place on later renders. When the point disappears the frame is removed and both
            // references are cleared, so a later point builds a fresh map.
            if (SozvSnippetView.mapPointOf(snippet) != null) {
                val live =
                    map ?: SnippetMapView(activity).also {
                        map = it
                        mapFrame =
                            FrameLayout(activity).apply {
                                background = SozvSnippetView.rounded(p.mapFill, dp(20))
                                clipToOutline = true
                                outlineProvider = ViewOutlineProvider.BACKGROUND
                                // The foreground draws only the stroke, on top of the clipped map,
                                // so the border is not covered by map content.
                                foreground = SozvSnippetView.rounded(0, dp(20), p.cardStroke)
                                addView(it, FrameLayout.LayoutParams(-1, -1))
                            }
                        content.addView(mapFrame, 0, LinearLayout.LayoutParams(-1, dp(220)).apply { bottomMargin = dp(16) })
                    }
                live.setSnippet(snippet, accent, onAccent, isDark, SozvSnippetView.typeIconName(snippet.type))
            } else {
                mapFrame?.let { content.removeView(it) }
                mapFrame = null
                map = null
            }
            // A null parent means the body has not been added yet, which keeps the add to the
            // first render.
            if (body.parent == null) {
                content.addView(body, LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(4), 0, dp(4), 0) })
            }
        }

        private fun renderSheet() {
            // The grip is inserted at index 0 on the first render only; handleHeader records that
            // it exists.
            if (handleHeader == null) content.addView(handle().also { handleHeader = it }, 0)
            if (body.parent == null) {
                content.addView(
                    body,
                    LinearLayout.LayoutParams(-1, -2).apply {
                        setMargins(dp(16), 0, dp(16), dp(16))
                    },
                )
            }
        }

        // Builds a 36x4dp bar in the primary color at alpha 60 of 255, inside a frame at least
        // 52dp tall that also leaves room for the overlaid close button.
        private fun handle(): View =
            FrameLayout(activity).apply {
                minimumHeight = dp(52)
                addView(
                    View(activity).apply {
                        background = SozvSnippetView.rounded(ColorUtils.setAlphaComponent(p.primary, 60), dp(2))
                    },
                    FrameLayout.LayoutParams(dp(36), dp(4), Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                        topMargin = dp(10)
                    },
                )
            }

        // Closes only this dialog, unlike the full-screen close button, which goes through
        // dismissFor.
        private fun closeButton(): View =
            FrameLayout(activity).apply {
                background =
                    GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(if (isDark) Color.parseColor("#2A2937") else Color.WHITE)
                        setStroke(dp(1), p.buttonStroke)
                    }
                elevation = dp(3).toFloat()
                isClickable = true
                isFocusable = true
                contentDescription = SozvSnippetStrings.t("close")
                setOnClickListener { dialog.dismiss() }
                addView(
                    ImageView(activity).apply {
                        setImageResource(R.drawable.ic_native_xmark)
                        imageTintList = ColorStateList.valueOf(p.primary)
                        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    },
                    FrameLayout.LayoutParams(dp(14), dp(14), Gravity.CENTER),
                )
            }

        private fun footerButton(action: SozvSnippet.Action): View {
            // DANGER actions get the neutral button fill with the BAD tone for text and icon.
            // Every other style uses accent for the fill and onAccent for the text and icon.
            val danger = action.style == SozvSnippet.Style.DANGER
            val fill = if (danger) p.buttonFill else accent
            val foreground = if (danger) p.tone(SozvSnippet.Tone.BAD) else onAccent
            return LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                minimumHeight = dp(52)
                setPadding(dp(16), dp(10), dp(16), dp(10))
                // Only danger buttons get a stroke; accent-filled buttons are drawn without one.
                background = SozvSnippetView.rounded(fill, dp(16), if (danger) p.buttonStroke else null)
                isClickable = true
                isFocusable = true
                contentDescription = action.title
                // The icon is optional. Without a name the button shows its title alone, centred.
                val iconName = SozvSnippetView.actionIconName(action)
                if (iconName != null) {
                    addView(
                        ImageView(activity).apply {
                            setImageResource(SozvSnippetView.snippetIconRes(iconName))
                            imageTintList = ColorStateList.valueOf(foreground)
                        },
                        LinearLayout.LayoutParams(dp(18), dp(18)).apply { marginEnd = dp(8) },
                    )
                }
                addView(
                    TextView(activity).apply {
                        text = action.title
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                        setTextColor(foreground)
                        typeface = Typeface.DEFAULT_BOLD
                        includeFontPadding = false
                        gravity = Gravity.CENTER
                    },
                )
                // The click passes hostListener, the same listener the body uses, so footer
                // actions are handled like actions raised from the body. The footer is rebuilt on
                // every render, so each button belongs to the snippet current at that render.
                setOnClickListener {
                    SozvSnippetView.performAction(
                        activity,
                        snippet,
                        action,
                        accent,
                        onAccent,
                        isDarkTheme,
                        hostListener,
                    )
                }
            }
        }
    }
}
