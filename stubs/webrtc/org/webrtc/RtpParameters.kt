// Stand-in for org.webrtc.RtpParameters. The real WebRTC engine is native code with camera and
// microphone and runs only on a device; here the sender keeps these settings (nothing is sent).
package org.webrtc

class RtpParameters internal constructor(
    var degradationPreference: DegradationPreference?,
    val encodings: List<Encoding>,
) {
    enum class DegradationPreference { BALANCED }

    class Encoding internal constructor(
        var maxBitrateBps: Int? = null,
        var minBitrateBps: Int? = null,
        var maxFramerate: Int? = null,
    )

    internal fun copy() = RtpParameters(
        degradationPreference,
        encodings.map { Encoding(it.maxBitrateBps, it.minBitrateBps, it.maxFramerate) },
    )
}
