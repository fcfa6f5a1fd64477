package one.sozv.chatkit

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArraySet
import one.sozv.chatkit.call.NativeCallL10n

/**
 * Docks the minimized call ([SozvMinimizedCall]) into the host app's own activities and reports
 * the height the strip takes at the top of the one in front.
 */
object SozvHostCallStrip {
    fun interface InsetListener {
        fun onInset(px: Int)
    }

    private val listeners = CopyOnWriteArraySet<InsetListener>()
    private val docks = WeakHashMap<Activity, SozvMinimizedCall>()
    // Activities showing a strip of their own; their dock stays hidden.
    private val ownStrips = WeakHashMap<Context, Int>()
    private var installedOn: Application? = null
    private var front: Activity? = null

    /** The strip's height over the host activity in front, in px. */
    @Volatile
    var insetPx: Int = 0
        private set

    /** True while [SozvMinimizedCall] is being created for a dock. */
    @Volatile
    var creatingDock: Boolean = false
        private set

    fun addInsetListener(listener: InsetListener) {
        listeners.add(listener)
    }

    fun removeInsetListener(listener: InsetListener) {
        listeners.remove(listener)
    }

    /** Safe to repeat: callbacks register once, and [activity] is docked at once. */
    fun install(app: Application, activity: Activity?) {
        if (installedOn !== app) {
            installedOn = app
            app.registerActivityLifecycleCallbacks(callbacks)
        }
        if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
            dock(activity)
            if (front == null) front = activity
            publish()
        }
    }

    /** An SDK screen shows its own strip in [context]; the dock there steps aside. */
    fun onScreenStrip(context: Context) {
        ownStrips[context] = (ownStrips[context] ?: 0) + 1
        refresh(context)
    }

    fun onScreenStripStopped(context: Context) {
        val left = (ownStrips[context] ?: 0) - 1
        if (left > 0) ownStrips[context] = left else ownStrips.remove(context)
        refresh(context)
    }

    private fun refresh(context: Context) {
        (context as? Activity)?.let { activity ->
            docks[activity]?.let { (it.strip.view.parent as? ViewGroup)?.visibility = dockVisibility(activity) }
        }
        publish()
    }

    private fun dockVisibility(activity: Activity) =
        if (ownStrips.containsKey(activity)) android.view.View.GONE else android.view.View.VISIBLE

    private fun dock(activity: Activity) {
        // The full call screen and the SDK's own screens never get a dock.
        if (docks.containsKey(activity) || activity.javaClass.name.startsWith("one.sozv.")) return
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val host = FrameLayout(activity)
        host.visibility = dockVisibility(activity)
        content.addView(host, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        creatingDock = true
        val minimized = try {
            SozvMinimizedCall(
                activity, host, SozvChatKit.ongoingCallSource, SozvChatKit.activeTaskSource,
                locale = { NativeCallL10n.preferredLocale },
                onChanged = { publish() },
            )
        } finally {
            creatingDock = false
        }
        docks[activity] = minimized
        ViewCompat.setOnApplyWindowInsetsListener(host) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            minimized.applyInsets(bars.left, bars.top, bars.right)
            insets
        }
        minimized.start()
    }

    private fun publish() {
        val activity = front
        val minimized = activity?.let { docks[it] }
        val next = if (minimized != null && minimized.isStripShown && !ownStrips.containsKey(activity)) {
            (minimized.stripHeightDp * activity.resources.displayMetrics.density).toInt()
        } else 0
        if (next == insetPx) return
        insetPx = next
        listeners.forEach { it.onInset(next) }
    }

    private val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivityStarted(activity: Activity) = dock(activity)

        override fun onActivityResumed(activity: Activity) {
            if (!docks.containsKey(activity)) return
            front = activity
            publish()
        }

        override fun onActivityDestroyed(activity: Activity) {
            docks.remove(activity)?.stop()
            ownStrips.remove(activity)
            if (front === activity) front = null
            publish()
        }

        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }
}
