package one.sozv.chatkit

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * Host-process foreground tracking — the SDK records resumed activities itself so it
 * knows which of the host's activities is in front.
 */
object SozvForeground {
    @Volatile
    private var attached = false

    // Resumed = in front; the reference clears when that activity pauses or is destroyed.
    @Volatile
    private var resumed: WeakReference<Activity>? = null

    fun attach(application: Application) {
        // Callbacks register once per process; later calls return here, even with another
        // Application.
        if (attached) return
        attached = true
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                resumed = WeakReference(activity)
                SozvNotice.onActivityResumed(activity)
            }

            override fun onActivityPaused(activity: Activity) {
                // Identity check, so a late pause of an older activity does not clear a newer one
                // that already resumed.
                if (resumed?.get() === activity) resumed = null
            }

            // Destroy clears as well, in case no pause was seen for the recorded activity.
            override fun onActivityDestroyed(activity: Activity) {
                if (resumed?.get() === activity) resumed = null
                SozvNotice.onActivityDestroyed(activity)
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }

    /** The activity in front, or null when the host is not on screen. */
    fun activity(): Activity? = resumed?.get()?.takeUnless { it.isFinishing || it.isDestroyed }
}
