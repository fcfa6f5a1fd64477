/*
 * Puts desk-transfer messages in front of the user. A general notice goes to the open call screen
 * when it accepts it, and otherwise to the foreground activity. The "transferred" toast is posted
 * to the main looper.
 */
package one.sozv.chatkit.call

import android.os.Handler
import android.os.Looper
import one.sozv.chatkit.SozvForeground
import one.sozv.chatkit.SozvNotice

internal object SozvDeskTransferNotice {
    private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }

    /** Shows [text] in the open call screen, or else as a notice on the foreground activity. */
    fun show(text: String) {
        if (NativeCallActivity.showNotice(text, false)) return
        // With no foreground activity nothing is shown, and an exception from SozvNotice.show is
        // caught and dropped.
        SozvForeground.activity()?.runCatching { SozvNotice.show(this, text) }
    }

    fun showTransferred(label: String?, locale: String?) {
        handler.post {
            runCatching {
                SozvCallToast.showTransferred(
                    SozvDeskTransferText.transferred(locale),
                    label?.let { "${if (SozvGroupText.ru(locale)) "на" else "to"} $it" },
                )
            }
        }
    }
}
