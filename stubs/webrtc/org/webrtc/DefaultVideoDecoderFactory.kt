// Stand-in for org.webrtc.DefaultVideoDecoderFactory. The real WebRTC engine is native code with
// camera and microphone and runs only on a device; no video is decoded here, so the factory only
// keeps the EGL context it was built with for the PeerConnectionFactory.
package org.webrtc

class DefaultVideoDecoderFactory(internal val eglContext: EglBase.Context?)
