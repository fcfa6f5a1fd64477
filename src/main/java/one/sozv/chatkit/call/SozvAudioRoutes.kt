/*
 * Keeps the latest audio route state for each call in a process-wide map, which publish fills and
 * clear empties, and tells every registered listener after each publish. The public entry points
 * resolve a call id, falling back to the runtime's active call when it is blank. They then look up
 * the state and turn a route choice into a control action string sent to the host. tap asks the
 * route policy what a tap means: nothing, a direct switch, or a bottom-sheet chooser built in code
 * that lists the available routes and marks the current one.
 */
package one.sozv.chatkit.call

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import one.sozv.chatkit.R

/** Facade for native audio route state and the route chooser. */
object SozvAudioRoutes {
    private const val TAG = "SozvCall"

    /**
     * Holds one state per call id; a later publish for the same id replaces the earlier one.
     */
    private val states = ConcurrentHashMap<String, SozvAudioRouteState>()
    /**
     * Adding the same listener twice keeps a single entry. Iteration in publish works on a
     * snapshot, so a listener may remove itself during its callback without disturbing the loop.
     */
    private val listeners = CopyOnWriteArraySet<Listener>()

    @JvmStatic
    fun addListener(listener: Listener) {
        listeners += listener
    }

    @JvmStatic
    fun removeListener(listener: Listener) {
        listeners -= listener
    }

    @JvmStatic
    fun state(callId: String?): SozvAudioRouteState? {
        // A null, empty or whitespace-only id falls back to the active call; for example "  "
        // trims to "", becomes null and resolves to the active call. The result is null when no
        // active call exists either.
        val id = callId?.trim()?.ifEmpty { null } ?: SozvCallRuntime.activeCallId() ?: return null
        return states[id]
    }

    @JvmStatic
    fun select(context: Context, callId: String?, routeId: String): Boolean {
        // Returns false without acting when no id resolves, no state is stored for it, or routeId
        // is not among the available routes. Selecting the route that is already current still
        // sends its action.
        val id = callId?.trim()?.ifEmpty { null } ?: SozvCallRuntime.activeCallId() ?: return false
        val state = states[id] ?: return false
        val route = state.available.firstOrNull { it.id == routeId } ?: return false
        SozvCallKit.host.onControlAction(context, SozvAudioRoutePolicy.action(route), id)
        return true
    }

    @JvmStatic
    fun tap(context: Context, callId: String?): Boolean {
        val id = callId?.trim()?.ifEmpty { null } ?: SozvCallRuntime.activeCallId() ?: return false
        val state = states[id]
        // The policy receives the state even when it is null, so it alone decides what a tap means
        // without route data.
        when (val target = SozvAudioRoutePolicy.onTap(state)) {
            SozvAudioRoutePolicy.Tap.None -> return false
            is SozvAudioRoutePolicy.Tap.Switch -> {
                SozvCallKit.host.onControlAction(
                    context,
                    SozvAudioRoutePolicy.action(target.target),
                    id,
                )
                return true
            }
            SozvAudioRoutePolicy.Tap.Choose -> {
                val activity = context as? Activity
                // Without an activity or route state the chooser cannot be
                // shown, so fall back to toggling the speaker.
                if (activity != null && state != null) showChooser(activity, state)
                else SozvCallKit.host.onControlAction(context, "toggle-speaker", id)
                // Choose always reports true, whether the chooser opened or the speaker toggle was
                // sent instead.
                return true
            }
        }
    }

    /**
     * The state is stored before listeners run, so a listener that calls state(...) sees the new
     * value. A listener that throws is logged and skipped, so the rest still get the change.
     */
    internal fun publish(state: SozvAudioRouteState) {
        states[state.callId] = state
        listeners.forEach { listener ->
            try { listener.onAudioRoutesChanged(state) }
            catch (t: Throwable) { Log.w(TAG, "audio_route listener failed", t) }
        }
    }

    /**
     * The id is trimmed here, so " abc " removes the entry stored under "abc".
     */
    internal fun clear(callId: String) { states.remove(callId.trim()) }

    @JvmStatic
    fun iconRes(kind: SozvAudioRouteKind?): Int = when (kind) {
        null -> R.drawable.ic_native_speaker_wave_3_fill
        SozvAudioRouteKind.EARPIECE -> R.drawable.ic_native_phone_fill
        SozvAudioRouteKind.WIRED -> R.drawable.ic_native_audio_headphones
        SozvAudioRouteKind.BLUETOOTH -> R.drawable.ic_native_audio_bluetooth
        SozvAudioRouteKind.CAR -> R.drawable.ic_native_audio_car
        SozvAudioRouteKind.SPEAKER -> R.drawable.ic_native_speaker_wave_3_fill
    }

    private fun showChooser(activity: Activity, state: SozvAudioRouteState) {
        // Returns without showing anything when the activity is finishing or already destroyed.
        if (activity.isFinishing || activity.isDestroyed) return
        val locale = NativeCallL10n.preferredLocale
        val density = activity.resources.displayMetrics.density
        val dialog = BottomSheetDialog(
            activity,
            com.google.android.material.R.style.Theme_Design_BottomSheetDialog,
        )
        val sheetSurface = Color.parseColor("#1C1F2A")
        val sheet = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(sheetSurface)
                val radius = dp(density, 24).toFloat()
                // The array holds x/y radius pairs for the top-left, top-right, bottom-right and
                // bottom-left corners, so only the top corners are rounded.
                cornerRadii = floatArrayOf(
                    radius, radius, radius, radius,
                    0f, 0f, 0f, 0f,
                )
            }
            val side = dp(density, 16)
            setPadding(side, dp(density, 10), side, side)
        }
        // Reapplies the base padding plus the navigation bar insets so the rows clear the bar. For
        // example, at density 2 with a 48 px bottom bar the bottom padding becomes 32 + 48 = 80
        // px.
        ViewCompat.setOnApplyWindowInsetsListener(sheet) { view, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            view.setPadding(
                dp(density, 16) + bars.left,
                dp(density, 10),
                dp(density, 16) + bars.right,
                dp(density, 16) + bars.bottom,
            )
            insets
        }
        // A 36×4 dp drag handle in white at alpha 0x3C, centred above the title.
        sheet.addView(View(activity).apply {
            background = GradientDrawable().apply {
                setColor(ColorUtils.setAlphaComponent(Color.WHITE, 0x3C))
                cornerRadius = dp(density, 2).toFloat()
            }
        }, LinearLayout.LayoutParams(dp(density, 36), dp(density, 4)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            bottomMargin = dp(density, 14)
        })
        sheet.addView(TextView(activity).apply {
            text = NativeCallL10n.t("Audio output", locale)
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            typeface = Typeface.DEFAULT_BOLD
        })
        state.available.forEach { route ->
            val selected = route.id == state.current?.id
            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(density, 56)
                setPadding(dp(density, 4), 0, dp(density, 4), 0)
                isClickable = true
                isFocusable = true
                contentDescription = SozvAudioRoutePolicy.label(route, locale)
                val typed = TypedValue()
                activity.theme.resolveAttribute(android.R.attr.selectableItemBackground, typed, true)
                setBackgroundResource(typed.resourceId)
                // The sheet is dismissed first. Tapping the already selected row only closes the
                // sheet and sends no action.
                setOnClickListener {
                    dialog.dismiss()
                    if (!selected) SozvCallKit.host.onControlAction(
                        activity,
                        SozvAudioRoutePolicy.action(route),
                        state.callId,
                    )
                }
            }
            row.addView(ImageView(activity).apply {
                setImageResource(iconRes(route.kind))
                setColorFilter(if (selected) Color.parseColor("#9CC4FF") else Color.WHITE)
            }, LinearLayout.LayoutParams(dp(density, 24), dp(density, 24)).apply {
                marginEnd = dp(density, 16)
            })
            row.addView(TextView(activity).apply {
                text = SozvAudioRoutePolicy.label(route, locale)
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
                maxLines = 1
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            if (selected) row.addView(ImageView(activity).apply {
                setImageResource(R.drawable.ic_native_checkmark)
                setColorFilter(Color.parseColor("#9CC4FF"))
            }, LinearLayout.LayoutParams(dp(density, 22), dp(density, 22)))
            sheet.addView(row, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(density, 4) })
        }
        dialog.setContentView(sheet)
        // Clears the Material sheet container's own background so the rounded custom background
        // shows through.
        dialog.window?.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            ?.setBackgroundColor(Color.TRANSPARENT)
        // A failure to show is logged rather than thrown, and the diagnostic line below is written
        // in either case.
        try { dialog.show() } catch (t: Throwable) { Log.w(TAG, "audio_route chooser failed", t) }
        Log.i(TAG, "audio_route chooser callId=${state.callId} current=${state.current?.id} " +
            "available=${state.available.joinToString(",") { it.id }}")
    }

    /**
     * The result is truncated toward zero; for example, 10 dp at density 2.625 gives 26.25 and
     * then 26 px.
     */
    private fun dp(density: Float, value: Int): Int = (value * density).toInt()

    /**
     * Called synchronously on the thread that calls publish, once per listener for each published
     * state.
     */
    fun interface Listener {
        fun onAudioRoutesChanged(state: SozvAudioRouteState)
    }
}
