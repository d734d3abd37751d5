// Stand-in for org.webrtc.EglBase. The real WebRTC engine is native code with camera and
// microphone and runs only on a device; this stand-in renders nothing, so the EGL base is only
// the shared context handle that renderers, codec factories and capture helpers are given.
package org.webrtc

class EglBase private constructor() {
    /** The context shared by everything built on one [EglBase]. */
    class Context internal constructor()

    val eglBaseContext: Context = Context()

    companion object {
        fun create(): EglBase = EglBase()
    }
}
