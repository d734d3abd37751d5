// Stand-in for org.webrtc.AudioTrack. The real WebRTC engine is native code with camera and
// microphone and runs only on a device; this track carries no sound.
package org.webrtc

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id, AUDIO_TRACK_KIND)
