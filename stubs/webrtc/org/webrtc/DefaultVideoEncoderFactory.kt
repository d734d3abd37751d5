// Stand-in for org.webrtc.DefaultVideoEncoderFactory. The real WebRTC engine is native code with
// camera and microphone and runs only on a device; no video is encoded here, so the factory only
// keeps the settings it was built with for the PeerConnectionFactory.
package org.webrtc

class DefaultVideoEncoderFactory(
    internal val eglContext: EglBase.Context?,
    internal val enableIntelVp8Encoder: Boolean,
    internal val enableH264HighProfile: Boolean,
)
