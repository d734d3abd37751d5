// Stand-in for org.webrtc.PeerConnectionFactory. The real WebRTC engine is native code with camera
// and microphone and runs only on a device. This factory makes the stand-in's sources, tracks and
// PeerConnections; every connection it makes reports to its observers on the factory's one
// signalling thread, in order.
package org.webrtc

import android.content.Context
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PeerConnectionFactory private constructor(
    internal val videoEncoderFactory: DefaultVideoEncoderFactory?,
    internal val videoDecoderFactory: DefaultVideoDecoderFactory?,
) {
    private val signalingThread: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "signaling_thread").apply { isDaemon = true }
    }

    class InitializationOptions private constructor(
        internal val applicationContext: Context,
        internal val enableInternalTracer: Boolean,
    ) {
        class Builder internal constructor(private val applicationContext: Context) {
            private var enableInternalTracer = false

            fun setEnableInternalTracer(enableInternalTracer: Boolean): Builder = apply {
                this.enableInternalTracer = enableInternalTracer
            }

            fun createInitializationOptions(): InitializationOptions =
                InitializationOptions(applicationContext, enableInternalTracer)
        }

        companion object {
            fun builder(applicationContext: Context): Builder = Builder(applicationContext)
        }
    }

    class Builder internal constructor() {
        private var videoEncoderFactory: DefaultVideoEncoderFactory? = null
        private var videoDecoderFactory: DefaultVideoDecoderFactory? = null

        fun setVideoEncoderFactory(videoEncoderFactory: DefaultVideoEncoderFactory): Builder = apply {
            this.videoEncoderFactory = videoEncoderFactory
        }

        fun setVideoDecoderFactory(videoDecoderFactory: DefaultVideoDecoderFactory): Builder = apply {
            this.videoDecoderFactory = videoDecoderFactory
        }

        fun createPeerConnectionFactory(): PeerConnectionFactory {
            checkNotNull(initializationOptions) {
                "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory."
            }
            return PeerConnectionFactory(videoEncoderFactory, videoDecoderFactory)
        }
    }

    fun createAudioSource(constraints: MediaConstraints): AudioSource = AudioSource(constraints)

    /**
     * The source is ignored, so the track is tied to no source; the real factory builds the track
     * on it.
     */
    fun createAudioTrack(id: String, source: AudioSource): AudioTrack = AudioTrack(id)

    fun createVideoSource(isScreencast: Boolean): VideoSource = VideoSource(isScreencast)

    fun createVideoTrack(id: String, source: VideoSource): VideoTrack = VideoTrack(id)

    /**
     * Constraints are ignored and a connection is always returned; the real factory applies
     * constraints and gives null when creation fails.
     */
    fun createPeerConnection(
        rtcConfig: PeerConnection.RTCConfiguration,
        constraints: MediaConstraints,
        observer: PeerConnection.Observer,
    ): PeerConnection? = PeerConnection(signalingThread, rtcConfig, observer)

    companion object {
        @Volatile
        internal var initializationOptions: InitializationOptions? = null
            private set

        // Only stores the options; the real initialize also loads the native library.
        fun initialize(options: InitializationOptions) {
            initializationOptions = options
        }

        fun builder(): Builder = Builder()
    }
}
