// Stand-in for org.webrtc.Camera2Enumerator and its Camera2Capturer. The real WebRTC engine is
// native code with camera and microphone and runs only on a device. The enumerator lists the
// cameras the system's CameraManager reports; the capturer opens no device: it starts, stops and
// switches between those cameras and reports that, without frames.
package org.webrtc

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager

class Camera2Enumerator(context: Context) : CameraEnumerator {
    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    override val deviceNames: Array<String>
        get() = cameraManager.cameraIdList

    override fun isFrontFacing(deviceName: String): Boolean =
        cameraManager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING) ==
            CameraCharacteristics.LENS_FACING_FRONT

    override fun createCapturer(
        deviceName: String,
        eventsHandler: CameraVideoCapturer.CameraEventsHandler?,
    ): CameraVideoCapturer = Camera2Capturer(this, deviceName)
}

class Camera2Capturer internal constructor(
    private val enumerator: CameraEnumerator,
    @Volatile private var cameraName: String,
) : CameraVideoCapturer {
    private var helper: SurfaceTextureHelper? = null
    private var observer: CapturerObserver? = null
    private var capturing = false

    override fun initialize(surfaceTextureHelper: SurfaceTextureHelper, applicationContext: Context, capturerObserver: CapturerObserver) {
        helper = surfaceTextureHelper
        observer = capturerObserver
    }

    /** Starts on the helper's thread, if the camera is still listed. Any size and rate is taken. */
    override fun startCapture(width: Int, height: Int, framerate: Int) {
        val h = helper ?: error("Capturer not initialized")
        val obs = observer
        h.post {
            val started = cameraName in enumerator.deviceNames
            capturing = started
            obs?.onCapturerStarted(started)
        }
    }

    override fun stopCapture() {
        val h = helper ?: return
        val obs = observer
        h.post {
            if (capturing) {
                capturing = false
                obs?.onCapturerStopped()
            }
        }
    }

    override fun dispose() {
        stopCapture()
        helper = null
        observer = null
    }

    /** Moves to the next listed camera, on the helper's thread. */
    override fun switchCamera(switchEventsHandler: CameraVideoCapturer.CameraSwitchHandler) {
        val h = helper ?: error("Capturer not initialized")
        h.post {
            val names = enumerator.deviceNames
            if (names.size < 2) {
                switchEventsHandler.onCameraSwitchError("No camera to switch to.")
            } else {
                val next = names[(names.indexOf(cameraName) + 1) % names.size]
                cameraName = next
                switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(next))
            }
        }
    }
}
