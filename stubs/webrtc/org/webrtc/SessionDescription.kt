// Stand-in for org.webrtc.SessionDescription. The real WebRTC engine is native code with camera
// and microphone and runs only on a device; the stand-in PeerConnection writes and reads the SDP
// text itself.
package org.webrtc

class SessionDescription(val type: Type, val description: String) {
    enum class Type { OFFER, ANSWER }
}
