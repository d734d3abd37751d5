// Stand-in for org.webrtc.RtpSender. The real WebRTC engine is native code with camera and
// microphone and runs only on a device; this sender holds the local track it would send and its
// parameters.
package org.webrtc

class RtpSender internal constructor() {
    @Volatile
    internal var currentTrack: MediaStreamTrack? = null
    internal var streamIds: List<String> = emptyList()
    private var current = RtpParameters(null, listOf(RtpParameters.Encoding()))

    fun track(): MediaStreamTrack? = currentTrack

    /** A copy: changes take effect through [setParameters]. */
    val parameters: RtpParameters
        get() = synchronized(this) { current.copy() }

    /** Refuses an encoding count other than the sender's, or a minimum bitrate above the maximum. */
    fun setParameters(parameters: RtpParameters): Boolean = synchronized(this) {
        val valid = parameters.encodings.size == current.encodings.size &&
            parameters.encodings.all { e ->
                val min = e.minBitrateBps
                val max = e.maxBitrateBps
                min == null || max == null || min <= max
            }
        if (valid) current = parameters.copy()
        valid
    }
}
