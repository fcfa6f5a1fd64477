// Stand-in for the WebRTC Android SDK's video rendering and capture types (see PeerConnection.kt for
// why): the members the code calls. There is no GL or camera here: renderers count the frames they
// are handed, the EGL context is a plain token, and the camera capturer reports start, stop and
// camera switches (front and back) without producing frames.
package org.webrtc

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.SurfaceView
import java.util.concurrent.atomic.AtomicInteger

fun interface VideoSink {
  fun onFrame(frame: VideoFrame)
}

class VideoFrame(val buffer: Buffer, val rotation: Int, val timestampNs: Long) {
  interface Buffer {
    val width: Int
    val height: Int
  }
}

interface EglBase {
  interface Context

  val eglBaseContext: Context

  fun release()

  companion object {
    @JvmField val CONFIG_PLAIN = intArrayOf(0x3024, 8, 0x3023, 8, 0x3022, 8, 0x3038)

    @JvmStatic
    fun create(): EglBase = object : EglBase {
      override val eglBaseContext = object : Context {}
      override fun release() {}
    }
  }
}

class RendererCommon private constructor() {
  interface GlDrawer

  interface RendererEvents {
    fun onFirstFrameRendered()
    fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int)
  }
}

class GlRectDrawer : RendererCommon.GlDrawer

open class EglRenderer(val name: String) : VideoSink {
  private val frames = AtomicInteger()
  val framesRendered get() = frames.get()

  fun init(sharedContext: EglBase.Context?, configAttributes: IntArray, drawer: RendererCommon.GlDrawer) {}
  fun createEglSurface(surface: SurfaceTexture) {}
  fun releaseEglSurface(completion: Runnable) = completion.run()
  fun setMirror(mirror: Boolean) {}
  fun setLayoutAspectRatio(layoutAspectRatio: Float) {}
  fun release() {}

  override fun onFrame(frame: VideoFrame) {
    frames.incrementAndGet()
  }
}

open class SurfaceViewRenderer(context: Context) : SurfaceView(context), VideoSink {
  private var events: RendererCommon.RendererEvents? = null
  private val frames = AtomicInteger()
  var mirror = false
    private set

  fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {
    events = rendererEvents
  }

  fun setMirror(mirror: Boolean) {
    this.mirror = mirror
  }

  fun release() {
    events = null
  }

  override fun onFrame(frame: VideoFrame) {
    if (frames.getAndIncrement() == 0) events?.onFirstFrameRendered()
  }
}

interface CapturerObserver {
  fun onCapturerStarted(success: Boolean)
  fun onCapturerStopped()
  fun onFrameCaptured(frame: VideoFrame)
}

class SurfaceTextureHelper private constructor(val threadName: String) {
  fun dispose() {}

  companion object {
    @JvmStatic fun create(threadName: String, sharedContext: EglBase.Context?) = SurfaceTextureHelper(threadName)
  }
}

interface VideoCapturer {
  fun initialize(helper: SurfaceTextureHelper, context: Context, observer: CapturerObserver)
  fun startCapture(width: Int, height: Int, framerate: Int)
  fun stopCapture()
  fun dispose()
}

interface CameraVideoCapturer : VideoCapturer {
  interface CameraSwitchHandler {
    fun onCameraSwitchDone(isFrontCamera: Boolean)
    fun onCameraSwitchError(errorDescription: String?)
  }

  fun switchCamera(handler: CameraSwitchHandler?)
}

/** Two cameras, "front" and "back", as the SDK's enumerator names a phone's. */
class Camera2Enumerator(private val context: Context) {
  val deviceNames: Array<String> get() = arrayOf("front", "back")

  fun isFrontFacing(deviceName: String) = deviceName == "front"

  fun isBackFacing(deviceName: String) = deviceName == "back"

  fun createCapturer(deviceName: String, eventsHandler: Any?): CameraVideoCapturer = object : CameraVideoCapturer {
    private var front = isFrontFacing(deviceName)
    private var observer: CapturerObserver? = null

    override fun initialize(helper: SurfaceTextureHelper, context: Context, observer: CapturerObserver) {
      this.observer = observer
    }

    override fun startCapture(width: Int, height: Int, framerate: Int) {
      observer?.onCapturerStarted(true)
    }

    override fun stopCapture() {
      observer?.onCapturerStopped()
    }

    override fun dispose() {
      observer = null
    }

    override fun switchCamera(handler: CameraVideoCapturer.CameraSwitchHandler?) {
      front = !front
      handler?.onCameraSwitchDone(front)
    }
  }
}
