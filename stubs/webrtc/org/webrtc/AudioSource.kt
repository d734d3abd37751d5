// Stand-in for org.webrtc.AudioSource. The real WebRTC engine is native code with camera and
// microphone and runs only on a device; no microphone is opened here, so the source keeps only the
// constraints it was created with.
package org.webrtc

class AudioSource internal constructor(internal val constraints: MediaConstraints) {
    /** Nothing native to free here. */
    fun dispose() {}
}
