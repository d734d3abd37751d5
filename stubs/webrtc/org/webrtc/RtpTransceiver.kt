// Stand-in for org.webrtc.RtpTransceiver. The real WebRTC engine is native code with camera and
// microphone and runs only on a device; a transceiver here is one m-section of the stand-in
// PeerConnection's descriptions: its kind, mid, sender and receiver.
package org.webrtc

class RtpTransceiver internal constructor(
    internal val kind: String,
    internal val sender: RtpSender,
    val receiver: RtpReceiver,
    /** Created by a remote offer rather than by addTrack. */
    internal val fromRemote: Boolean,
) {
    /** Assigned when the transceiver first gets an m-section in an offer, local or remote. */
    internal var mid: String? = null

    /** Whether the peer's last description sends on this m-section. */
    internal var remoteSends = false
}
