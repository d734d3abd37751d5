// Stand-in for org.webrtc.VideoSink. The real WebRTC engine is native code with camera and
// microphone and runs only on a device; the stand-in carries no frames, so a sink is only what a
// VideoTrack is attached to (SurfaceViewRenderer).
package org.webrtc

interface VideoSink
