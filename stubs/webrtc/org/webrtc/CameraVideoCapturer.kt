// Stand-in for org.webrtc.CameraVideoCapturer. The real WebRTC engine is native code with camera
// and microphone and runs only on a device.
package org.webrtc

import android.content.Context

interface CameraVideoCapturer {
    /** Told when a switch to another camera is done or has failed. */
    interface CameraSwitchHandler {
        fun onCameraSwitchDone(isFrontCamera: Boolean)
        fun onCameraSwitchError(errorDescription: String?)
    }

    /** Camera events; the stand-in opens no camera and reports none. */
    interface CameraEventsHandler

    fun initialize(surfaceTextureHelper: SurfaceTextureHelper, applicationContext: Context, capturerObserver: CapturerObserver)
    fun startCapture(width: Int, height: Int, framerate: Int)
    fun stopCapture()
    fun dispose()
    fun switchCamera(switchEventsHandler: CameraSwitchHandler)
}
