// Stand-in for org.webrtc.MediaStream. The real WebRTC engine is native code with camera and
// microphone and runs only on a device; the stand-in PeerConnection groups the remote tracks by
// the stream id the peer's description names (a=msid).
package org.webrtc

class MediaStream internal constructor(internal val id: String) {
    val audioTracks: MutableList<AudioTrack> = mutableListOf()
    val videoTracks: MutableList<VideoTrack> = mutableListOf()
}
