// Stand-in for org.webrtc.RtpReceiver. The real WebRTC engine is native code with camera and
// microphone and runs only on a device; this receiver holds the remote track of its transceiver.
package org.webrtc

class RtpReceiver internal constructor(private val track: MediaStreamTrack) {
    fun track(): MediaStreamTrack? = track
}
