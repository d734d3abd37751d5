// Stand-in for org.webrtc.SurfaceTextureHelper. The real WebRTC engine is native code with camera
// and microphone and runs only on a device; no camera texture exists here, so the helper is the
// named thread the capturer reports on.
package org.webrtc

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class SurfaceTextureHelper private constructor(threadName: String, internal val eglContext: EglBase.Context?) {
    private val thread: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, threadName).apply { isDaemon = true }
    }

    internal fun post(task: () -> Unit) {
        thread.execute(task)
    }

    /** Work already posted still runs; nothing is taken afterwards. */
    fun dispose() {
        thread.shutdown()
    }

    companion object {
        fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper =
            SurfaceTextureHelper(threadName, sharedContext)
    }
}
