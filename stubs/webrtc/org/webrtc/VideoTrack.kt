// Stand-in for org.webrtc.VideoTrack. The real WebRTC engine is native code with camera and
// microphone and runs only on a device; this track carries no frames and keeps the sinks
// (renderers) attached to it.
package org.webrtc

import java.util.concurrent.CopyOnWriteArrayList

class VideoTrack internal constructor(id: String) : MediaStreamTrack(id, VIDEO_TRACK_KIND) {
    internal val sinks = CopyOnWriteArrayList<VideoSink>()

    fun addSink(sink: VideoSink) {
        sinks.addIfAbsent(sink)
    }

    fun removeSink(sink: VideoSink) {
        sinks.remove(sink)
    }
}
