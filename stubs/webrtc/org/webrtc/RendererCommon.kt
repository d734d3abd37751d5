// Stand-in for org.webrtc.RendererCommon. The real WebRTC engine is native code with camera and
// microphone and runs only on a device.
package org.webrtc

class RendererCommon private constructor() {
    /** How a frame is fitted into the view. */
    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL }

    /** Renderer events; the stand-in renders no frames and reports none. */
    interface RendererEvents
}
