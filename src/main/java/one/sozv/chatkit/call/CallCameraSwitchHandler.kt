/*
 * Handles the outcome of a camera switch for one call session: success records which camera is in
 * use and refreshes the screen, while failure only logs a warning.
 */
package one.sozv.chatkit.call

import android.util.Log
import org.webrtc.CameraVideoCapturer

internal class CallCameraSwitchHandler(
    private val session: SozvCallRuntime.CallSession,
) : CameraVideoCapturer.CameraSwitchHandler {
    override fun onCameraSwitchDone(isFrontCamera: Boolean) {
        // Set before the refresh so the screen reads the new camera.
        session.usingFrontCamera = isFrontCamera
        session.updateScreenFromState()
    }

    override fun onCameraSwitchError(errorDescription: String?) {
        Log.w("SozvAndroidNativeMedia", "switchCamera failed callId=${session.callId} error=$errorDescription")
    }
}
