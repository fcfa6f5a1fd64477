/*
 * Draws WebRTC video frames into a TextureView through an EglRenderer built on the shared EGL
 * context from SozvCallRuntime. The SurfaceTexture callbacks create the renderer's EGL surface
 * when the view's texture appears, keep the layout aspect ratio in step with the view size, and
 * block on teardown until the render thread has dropped that surface. releaseRenderer is one-way:
 * after it, incoming frames and new surfaces are ignored. The first delivered frame posts
 * onFirstFrame to the UI thread once.
 */
package one.sozv.chatkit.call

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.SurfaceTexture
import android.view.TextureView
import java.util.concurrent.CountDownLatch
import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.GlRectDrawer
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/**
 * TextureView that draws WebRTC video through an EglRenderer on the shared EGL context.
 */
@SuppressLint("ViewConstructor")
internal class RoundedTextureVideoRenderer(
    context: Context,
    rendererName: String,
) : TextureView(context), TextureView.SurfaceTextureListener, VideoSink {
    private val eglRenderer = EglRenderer(rendererName)
    private var released = false

    @Volatile
    var hasRenderedFrame: Boolean = false
        private set

    /** Posted to the UI thread once the first frame has been handed to the renderer. */
    var onFirstFrame: (() -> Unit)? = null

    init {
        isOpaque = false
        surfaceTextureListener = this
        eglRenderer.init(SozvCallRuntime.sharedEglContext(), EglBase.CONFIG_PLAIN, GlRectDrawer())
    }

    fun setMirror(mirror: Boolean) {
        eglRenderer.setMirror(mirror)
    }

    /**
     * Safe to call repeatedly. After it, onFrame and onSurfaceTextureAvailable return early and
     * onSurfaceTextureDestroyed skips the surface wait.
     */
    fun releaseRenderer() {
        if (released) return
        released = true
        eglRenderer.release()
        surfaceTextureListener = null
    }

    override fun onFrame(frame: VideoFrame) {
        if (released) return
        eglRenderer.onFrame(frame)
        // The flag is never reset, so only the first frame after construction posts the callback,
        // even if the surface is later recreated.
        if (!hasRenderedFrame) {
            hasRenderedFrame = true
            post { onFirstFrame?.invoke() }
        }
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        if (released) return
        eglRenderer.createEglSurface(surface)
        updateLayoutAspectRatio(width, height)
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        updateLayoutAspectRatio(width, height)
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        if (!released) {
            // The render thread drops the EGL surface asynchronously, so this waits for it before
            // the SurfaceTexture goes away.
            val surfaceReleased = CountDownLatch(1)
            eglRenderer.releaseEglSurface { surfaceReleased.countDown() }
            surfaceReleased.await()
        }
        // Returning true tells TextureView it may release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}

    private fun updateLayoutAspectRatio(width: Int, height: Int) {
        // A zero-sized view is skipped to avoid a zero or NaN ratio. For example, 720x1280 gives
        // 0.5625.
        if (width <= 0 || height <= 0) return
        eglRenderer.setLayoutAspectRatio(width.toFloat() / height.toFloat())
    }
}
