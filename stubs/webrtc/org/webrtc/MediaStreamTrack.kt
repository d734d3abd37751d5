// Stand-in for org.webrtc.MediaStreamTrack. The real WebRTC engine is native code with camera and
// microphone and runs only on a device; a track here carries no samples, only its id, kind and
// enabled flag.
package org.webrtc

abstract class MediaStreamTrack internal constructor(private val id: String, private val kind: String) {
    @Volatile
    private var enabled = true

    fun id(): String = id

    fun kind(): String = kind

    fun enabled(): Boolean = enabled

    fun setEnabled(enable: Boolean): Boolean {
        enabled = enable
        return true
    }

    companion object {
        const val AUDIO_TRACK_KIND = "audio"
        const val VIDEO_TRACK_KIND = "video"
    }
}
