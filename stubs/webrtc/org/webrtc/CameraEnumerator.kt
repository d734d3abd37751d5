// Stand-in for org.webrtc.CameraEnumerator. The real WebRTC engine is native code with camera and
// microphone and runs only on a device.
package org.webrtc

interface CameraEnumerator {
    val deviceNames: Array<String>
    fun isFrontFacing(deviceName: String): Boolean
    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer
}
