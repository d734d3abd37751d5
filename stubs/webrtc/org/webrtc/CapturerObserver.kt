// Stand-in for org.webrtc.CapturerObserver. The real WebRTC engine is native code with camera and
// microphone and runs only on a device; the stand-in capturer tells its VideoSource through this
// when capture starts and stops (it delivers no frames).
package org.webrtc

interface CapturerObserver {
    fun onCapturerStarted(success: Boolean)
    fun onCapturerStopped()
}
