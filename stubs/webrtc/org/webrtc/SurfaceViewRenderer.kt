// Stand-in for org.webrtc.SurfaceViewRenderer. The real WebRTC engine is native code with camera
// and microphone and runs only on a device, and its renderer draws frames with EGL. This one is a
// plain View: it keeps the renderer settings and, with no frames to show, draws the black video
// area.
package org.webrtc

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.view.View

class SurfaceViewRenderer(context: Context) : View(context), VideoSink {
    internal var eglContext: EglBase.Context? = null
        private set
    internal var mirror = false
        private set
    internal var scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT
        private set
    internal var hardwareScaler = false
        private set
    internal var mediaOverlay = false
        private set

    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {
        eglContext = sharedContext
    }

    fun release() {
        eglContext = null
    }

    fun setMirror(mirror: Boolean) {
        this.mirror = mirror
        invalidate()
    }

    fun setScalingType(scalingType: RendererCommon.ScalingType) {
        this.scalingType = scalingType
        requestLayout()
    }

    fun setEnableHardwareScaler(enabled: Boolean) {
        hardwareScaler = enabled
    }

    fun setZOrderMediaOverlay(isMediaOverlay: Boolean) {
        mediaOverlay = isMediaOverlay
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.BLACK)
    }
}
