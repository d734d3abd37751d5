// Stand-in for org.webrtc.IceCandidate. The real WebRTC engine is native code with camera and
// microphone and runs only on a device; candidates here are the "candidate:..." lines the stand-in
// PeerConnection gathers and parses.
package org.webrtc

class IceCandidate(val sdpMid: String?, val sdpMLineIndex: Int, val sdp: String)
