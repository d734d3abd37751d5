// Stand-in for org.webrtc.SdpObserver. The real WebRTC engine is native code with camera and
// microphone and runs only on a device; the stand-in PeerConnection calls this on its signalling
// thread with the result of createOffer/createAnswer/setLocalDescription/setRemoteDescription.
package org.webrtc

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription?)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}
