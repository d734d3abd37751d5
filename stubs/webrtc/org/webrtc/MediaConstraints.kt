// Stand-in for org.webrtc.MediaConstraints. The real WebRTC engine is native code with camera and
// microphone and runs only on a device; here constraints are carried as given.
package org.webrtc

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)

    val optional: MutableList<KeyValuePair> = mutableListOf()
}
