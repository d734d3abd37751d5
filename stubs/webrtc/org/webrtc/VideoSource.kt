// Stand-in for org.webrtc.VideoSource. The real WebRTC engine is native code with camera and
// microphone and runs only on a device; this source follows whether its capturer is running.
package org.webrtc

class VideoSource internal constructor(internal val isScreencast: Boolean) {
    @Volatile
    internal var capturing = false
        private set

    val capturerObserver: CapturerObserver = object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) {
            capturing = success
        }

        override fun onCapturerStopped() {
            capturing = false
        }
    }

    fun dispose() {
        capturing = false
    }
}
