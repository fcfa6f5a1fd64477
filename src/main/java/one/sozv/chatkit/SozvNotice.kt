package one.sozv.chatkit

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.lang.ref.WeakReference

/**
 * In-app notices drawn over the activity's decor: a one-line pill (PILL, ERROR) or a top banner
 * with icon, title, body and action buttons (BANNER).
 *
 * One notice at a time: a new one replaces the one showing. A notice hides after its duration
 * unless it is durable; a durable one stays until [dismiss] and follows the user to the next
 * resumed activity ([SozvForeground] reports the resumes).
 */
object SozvNotice {
    enum class Kind { PILL, BANNER, ERROR }

    enum class Tone { WARN, CALL_MUTE, CALL_WARN }

    data class Spec(
        val kind: Kind,
        val title: String,
        val body: String = "",
        /** Drawable resource; 0 shows no icon. */
        val icon: Int = 0,
        /** null is the neutral tone. */
        val tone: Tone? = null,
        /** Milliseconds until the notice hides; durable notices ignore it. */
        val duration: Long = 2500L,
        /** One tap on the notice dismisses it. */
        val singleTap: Boolean = false,
        val durable: Boolean = false,
        /** What [isShowing] matches. */
        val persistKey: String? = null,
        val actions: List<Action> = emptyList(),
    )

    class Action(val label: String, val icon: Int, val onTap: () -> Unit)

    private val main = Handler(Looper.getMainLooper())
    private val hide = Runnable { dismiss() }
    private var current: Spec? = null
    private var host: WeakReference<Activity>? = null
    private var view: View? = null

    fun show(activity: Activity, text: String, kind: Kind = Kind.PILL) = present(activity, Spec(kind, text))

    fun present(activity: Activity, spec: Spec) {
        dismiss()
        current = spec
        attach(activity, spec)
        if (!spec.durable) main.postDelayed(hide, spec.duration)
    }

    /** True while the notice showing has [key] as its persistKey. */
    fun isShowing(key: String): Boolean = current?.persistKey == key

    fun dismiss() {
        main.removeCallbacks(hide)
        detach()
        current = null
    }

    /** A durable notice moves onto the activity that came to the front. */
    fun onActivityResumed(activity: Activity) {
        val spec = current ?: return
        if (!spec.durable || host?.get() === activity) return
        detach()
        attach(activity, spec)
    }

    /** Drops the views held for [activity]; a notice that cannot follow ends with it. */
    fun onActivityDestroyed(activity: Activity) {
        if (host?.get() !== activity) return
        detach()
        if (current?.durable != true) dismiss()
    }

    private fun attach(activity: Activity, spec: Spec) {
        val decor = activity.window?.decorView as? ViewGroup ?: return
        val built = build(activity, spec)
        val top = (decor.rootWindowInsets?.systemWindowInsetTop ?: 0) + dp(activity, 8)
        decor.addView(
            built,
            FrameLayout.LayoutParams(
                if (spec.kind == Kind.BANNER) -1 else -2,
                -2,
                Gravity.TOP or Gravity.CENTER_HORIZONTAL,
            ).apply { setMargins(dp(activity, 12), top, dp(activity, 12), 0) },
        )
        host = WeakReference(activity)
        view = built
    }

    private fun detach() {
        view?.let { (it.parent as? ViewGroup)?.removeView(it) }
        view = null
        host = null
    }

    private fun build(activity: Activity, spec: Spec): View {
        val fill = when {
            spec.kind == Kind.ERROR -> Color.parseColor("#E5484D")
            spec.tone == Tone.WARN -> Color.parseColor("#B7791F")
            spec.tone == Tone.CALL_WARN -> Color.parseColor("#C2410C")
            spec.tone == Tone.CALL_MUTE -> Color.parseColor("#3A3A44")
            else -> Color.parseColor("#E6202028")
        }
        val banner = spec.kind == Kind.BANNER
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            elevation = dp(activity, 6).toFloat()
            background = GradientDrawable().apply {
                setColor(fill)
                cornerRadius = dp(activity, if (banner) 16 else 20).toFloat()
            }
            setPadding(dp(activity, 14), dp(activity, 10), dp(activity, 14), dp(activity, 10))
            if (spec.singleTap) setOnClickListener { dismiss() }
        }
        val row = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        if (spec.icon != 0) {
            row.addView(
                ImageView(activity).apply { setImageResource(spec.icon) },
                LinearLayout.LayoutParams(dp(activity, 20), dp(activity, 20)).apply { marginEnd = dp(activity, 10) },
            )
        }
        val texts = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        texts.addView(text(activity, spec.title, 14f, banner).apply {
            if (!banner) { maxLines = 2; ellipsize = TextUtils.TruncateAt.END }
        })
        if (banner && spec.body.isNotEmpty()) texts.addView(text(activity, spec.body, 13f, false).apply { alpha = 0.8f })
        row.addView(texts, LinearLayout.LayoutParams(if (banner) 0 else -2, -2, if (banner) 1f else 0f))
        root.addView(row)
        if (banner && spec.actions.isNotEmpty()) {
            val buttons = LinearLayout(activity).apply { gravity = Gravity.END; setPadding(0, dp(activity, 8), 0, 0) }
            for (action in spec.actions) {
                buttons.addView(text(activity, action.label, 14f, true).apply {
                    setCompoundDrawablesRelativeWithIntrinsicBounds(action.icon, 0, 0, 0)
                    compoundDrawablePadding = dp(activity, 6)
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(activity, 12), dp(activity, 6), dp(activity, 12), dp(activity, 6))
                    background = GradientDrawable().apply {
                        setColor(Color.parseColor("#33FFFFFF"))
                        cornerRadius = dp(activity, 14).toFloat()
                    }
                    // The notice closes before the action runs, so an action may present another.
                    setOnClickListener { dismiss(); action.onTap() }
                })
            }
            root.addView(buttons, LinearLayout.LayoutParams(-1, -2))
        }
        return root
    }

    private fun text(activity: Activity, value: String, sp: Float, bold: Boolean) = TextView(activity).apply {
        text = value
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    private fun dp(activity: Activity, v: Int): Int = (v * activity.resources.displayMetrics.density).toInt()
}
