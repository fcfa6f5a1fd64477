/*
 * Callbacks for recording start, stop and failure, with an error kind and optional message.
 */
package one.sozv.chatkit.call

interface NativeAudioRecordListener {
    fun onRecordStarted()
    fun onRecordStopped()
    fun onRecordError(kind: String, message: String?)
}
