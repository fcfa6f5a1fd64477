package one.sozv.chatkit.call

/**
 * [NativeAudioRecordListener] that forwards every callback to [target]. While
 * [target] is null, callbacks are dropped.
 */
internal class SozvForwardingRecordListener : NativeAudioRecordListener {
    /**
     * Volatile so a target swapped on another thread is seen by recording callbacks.
     */
    @Volatile
    var target: NativeAudioRecordListener? = null

    override fun onRecordStarted() {
        target?.onRecordStarted()
    }

    override fun onRecordStopped() {
        target?.onRecordStopped()
    }

    override fun onRecordError(kind: String, message: String?) {
        target?.onRecordError(kind, message)
    }
}
