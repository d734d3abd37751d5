/*
 * Runs one WebRTC call at a time: it lazily builds a shared EGL context and peer connection
 * factory, captures the microphone and optionally the camera, and publishes call state and the
 * local and remote video tracks through StateFlows. A caller usually runs loadIceServers,
 * prepareLocalMedia, then createPeerConnection with a callback that forwards local ICE candidates,
 * then either createOffer or handleOffer, and feeds handleAnswer and handleRemoteIce from
 * signaling. Remote candidates that arrive before a remote description exists are buffered and
 * replayed once one is set. The callback-based SDP operations are wrapped as suspend functions.
 * hangup disposes the capture resources and the connection and resets the flows, while the factory
 * and EGL context stay for the next call.
 */
package com.vallaria.messenger.nativeapp.webrtc

import android.content.Context
import android.util.Log
import com.vallaria.messenger.nativeapp.data.ApiClient
import com.vallaria.messenger.nativeapp.data.IceServerConfig
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpParameters
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * WebRTC call lifecycle with offer/answer/candidate JSON signaling.
 * Voice via AudioTrack; a voice call can be upgraded to video with [enableVideo].
 */
class WebRTCManager(private val appContext: Context) {

    /**
     * Created at most once by getEglBase and shared by the codec factories, both capture helpers
     * and any caller that renders the tracks.
     */
    private var _eglBase: EglBase? = null
    /**
     * Assigned only inside ensureInitialized, so every method that creates media or connections
     * calls ensureInitialized first.
     */
    private var factory: PeerConnectionFactory? = null
    /**
     * The single active connection. createPeerConnection replaces it and hangup sets it to null.
     */
    private var peerConnection: PeerConnection? = null

    /**
     * Tracks are kept so that setMuted and setVideoEnabled can switch them on and off after they
     * are created.
     */
    private var localAudioTrack: AudioTrack? = null
    private var localVideoTrack: VideoTrack? = null
    /**
     * The capturer, helper and sources are held only so that hangup can stop and dispose them.
     */
    private var videoCapturer: CameraVideoCapturer? = null
    private var surfaceHelper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    private var audioSource: AudioSource? = null

    /**
     * Remote candidates received while pc.remoteDescription is null. flushPendingCandidates drains
     * the list, and createPeerConnection and hangup clear it.
     */
    private val pendingCandidates = mutableListOf<IceCandidate>()

    /**
     * Starts with the fallback STUN list. It is read only when createPeerConnection builds its
     * configuration, so loadIceServers must finish before that call to have any effect.
     */
    private var iceServers: List<PeerConnection.IceServer> = defaultIce()

    /**
     * Null for voice-only calls and after hangup. Otherwise it holds the track that a local
     * preview can render.
     */
    private val _localVideo = MutableStateFlow<VideoTrack?>(null)
    val localVideo: StateFlow<VideoTrack?> = _localVideo.asStateFlow()

    /**
     * Set by whichever observer callback or refreshRemoteVideoFromReceivers finds a video track. A
     * later finder overwrites an earlier one.
     */
    private val _remoteVideo = MutableStateFlow<VideoTrack?>(null)
    val remoteVideo: StateFlow<VideoTrack?> = _remoteVideo.asStateFlow()

    /** True when the local capturer is currently using the front camera. */
    private val _isFrontCamera = MutableStateFlow(true)
    val isFrontCamera: StateFlow<Boolean> = _isFrontCamera.asStateFlow()

    /**
     * Holds the lowercased IceConnectionState name, so CONNECTED becomes "connected". It is "new"
     * after createPeerConnection, "unknown" for a null state and "closed" after hangup.
     */
    private val _connectionState = MutableStateFlow("new")
    val connectionState: StateFlow<String> = _connectionState.asStateFlow()

    private val _statusText = MutableStateFlow("")
    val statusText: StateFlow<String> = _statusText.asStateFlow()

    private val _muted = MutableStateFlow(false)
    val muted: StateFlow<Boolean> = _muted.asStateFlow()

    /**
     * Whether local video is being sent. It can be false while localVideoTrack exists, which means
     * video is paused rather than absent.
     */
    private val _videoEnabled = MutableStateFlow(false)
    val videoEnabled: StateFlow<Boolean> = _videoEnabled.asStateFlow()

    /**
     * True once the call has local video, through prepareLocalMedia(true) or enableVideo.
     * addLocalTracks and toggleVideoEnabled check it.
     */
    var isVideo: Boolean = false

    /**
     * Not read anywhere in this class. hangup clears it.
     */
    var peerId: Int? = null

    /**
     * Volatile so that the unlocked first check in ensureInitialized sees a true written under the
     * lock by another thread.
     */
    @Volatile
    private var initialized = false

    /**
     * Double-checked creation: once the context exists the fast path skips the lock, and the
     * second check inside the lock stops two racing threads from each creating a context.
     */
    fun getEglBase(): EglBase =
        _eglBase ?: synchronized(this) {
            _eglBase ?: EglBase.create().also { _eglBase = it }
        }

    /** [getEglBase] as a property; its JVM name differs from the function's so the two don't clash. */
    val eglBase: EglBase
        @JvmName("eglBase") get() = getEglBase()

    /**
     * Runs once per instance. The flag is set last, after factory is assigned, so a thread that
     * sees initialized as true never finds factory still null.
     */
    fun ensureInitialized() {
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            // The library must be initialized before the builder can create a factory.
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(appContext)
                    .setEnableInternalTracer(false)
                    .createInitializationOptions(),
            )
            // Both codec factories share the EGL context, so frames can stay on the GPU between
            // capture, encode and decode.
            val encoderFactory = DefaultVideoEncoderFactory(
                getEglBase().eglBaseContext,
                /* enableIntelVp8Encoder */ true,
                /* enableH264HighProfile */ true,
            )
            val decoderFactory = DefaultVideoDecoderFactory(getEglBase().eglBaseContext)
            factory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(encoderFactory)
                .setVideoDecoderFactory(decoderFactory)
                .createPeerConnectionFactory()
            initialized = true
        }
    }

    /**
     * The network call runs on the IO dispatcher. Any exception is logged and swallowed, and an
     * empty result is ignored, so in both cases the current list stays.
     */
    suspend fun loadIceServers(api: ApiClient) {
        try {
            val servers = withContext(Dispatchers.IO) { api.fetchIceServers() }
            if (servers.isNotEmpty()) {
                iceServers = servers.map { cfg -> cfg.toPeerIce() }
            }
        } catch (e: Exception) {
            Log.w(TAG, "ICE fetch failed, using STUN defaults", e)
        }
    }

    /**
     * Must run before createOffer or handleOffer so that addLocalTracks has tracks to attach. The
     * audio track is always created, while video capture is set up only when video is true.
     */
    fun prepareLocalMedia(video: Boolean) {
        ensureInitialized()
        isVideo = video
        _videoEnabled.value = video
        val f = factory ?: error("WebRTC factory missing")
        val audioSource = f.createAudioSource(MediaConstraints())
        this.audioSource = audioSource
        localAudioTrack = f.createAudioTrack("yoyo_audio0", audioSource).apply {
            setEnabled(true)
        }
        if (video) {
            val vsrc = f.createVideoSource(false)
            videoSource = vsrc
            // createCapturer returns null only when the device lists no camera. Here that throws
            // IllegalStateException after the audio track already exists.
            val capturer = createCapturer() ?: error("No camera")
            videoCapturer = capturer
            val helper = SurfaceTextureHelper.create("YoyoCapture", getEglBase().eglBaseContext)
            surfaceHelper = helper
            // initialize connects the capturer's frames to the video source's observer, and it
            // must come before startCapture.
            capturer.initialize(helper, appContext, vsrc.capturerObserver)
            startCaptureBestEffort(capturer)
            localVideoTrack = f.createVideoTrack("yoyo_video0", vsrc).apply {
                setEnabled(true)
            }
            _localVideo.value = localVideoTrack
        } else {
            localVideoTrack = null
            _localVideo.value = null
        }
    }

    /** Upgrade an in-progress voice call to video (local capture + track). */
    fun enableVideo() {
        // Returns early when video is already running, so repeated taps do not open a second
        // capturer.
        if (isVideo && localVideoTrack != null) return
        ensureInitialized()
        val f = factory ?: error("WebRTC factory missing")
        val vsrc = f.createVideoSource(false)
        val capturer = createCapturer() ?: error("No camera")
        val helper = SurfaceTextureHelper.create("YoyoCaptureUpgrade", getEglBase().eglBaseContext)
        capturer.initialize(helper, appContext, vsrc.capturerObserver)
        startCaptureBestEffort(capturer)
        videoSource = vsrc
        videoCapturer = capturer
        surfaceHelper = helper
        localVideoTrack = f.createVideoTrack("yoyo_video_upgrade", vsrc).apply {
            setEnabled(true)
        }
        isVideo = true
        _videoEnabled.value = true
        _localVideo.value = localVideoTrack
        // With a live connection the new track is attached at once, but the remote side receives
        // it only after another offer/answer exchange. onRenegotiationNeeded does nothing here, so
        // that exchange has to be started by the caller.
        peerConnection?.let { pc -> localVideoTrack?.let { addTrackIfMissing(pc, it) } }
    }

    /** Toggle between front and rear cameras mid-call. No-op for audio-only calls. */
    fun switchCamera() {
        // Without a capturer there is no local video, so the method returns.
        val capturer = videoCapturer ?: return
        try {
            capturer.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
                override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                    // Switching is asynchronous. The flow changes only when the switch succeeds,
                    // and errors are only logged.
                    _isFrontCamera.value = isFrontCamera
                }
                override fun onCameraSwitchError(errorDescription: String?) {
                    Log.w(TAG, "switchCamera error: $errorDescription")
                }
            })
        } catch (e: Exception) {
            Log.w(TAG, "switchCamera failed", e)
        }
    }

    /**
     * Closes and disposes any earlier connection, clears buffered candidates and resets the
     * status, then builds a Unified Plan connection from the current iceServers. onIce receives
     * every candidate gathered locally, already converted by candidateJson.
     */
    fun createPeerConnection(onIce: (JSONObject) -> Unit) {
        ensureInitialized()
        // This replaces the callback that forwards local candidates. Any earlier connection is
        // closed and disposed before the new one is built.
        onIceCandidate = onIce
        pendingCandidates.clear()
        peerConnection?.close()
        peerConnection?.dispose()
        _statusText.value = ""
        _connectionState.value = "new"
        val rtcConfig = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // With continual gathering, onIce can keep firing for the whole call, not just during
            // setup.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            // MAXBUNDLE and REQUIRE put all media and RTCP on a single transport.
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
        }
        val constraints = MediaConstraints().apply {
            optional.add(MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"))
        }
        // The !! relies on ensureInitialized above having set factory. Every connection is created
        // with the same pcObserver instance.
        peerConnection = factory!!.createPeerConnection(rtcConfig, constraints, pcObserver)
            ?: error("Failed to create PeerConnection")
    }

    /**
     * Set by createPeerConnection. pcObserver invokes it for each non-null local candidate.
     */
    private var onIceCandidate: ((JSONObject) -> Unit)? = null

    /**
     * libwebrtc calls these methods on its own thread. They only write StateFlow values, which can
     * be set from any thread.
     */
    private val pcObserver = object : PeerConnection.Observer {
        override fun onSignalingChange(newState: PeerConnection.SignalingState?) {}

        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
            _connectionState.value = newState?.name?.lowercase() ?: "unknown"
            when (newState) {
                PeerConnection.IceConnectionState.CONNECTED,
                PeerConnection.IceConnectionState.COMPLETED -> _statusText.value = "Connected"
                PeerConnection.IceConnectionState.CHECKING -> _statusText.value = "Connecting…"
                PeerConnection.IceConnectionState.FAILED -> _statusText.value = "Connection failed"
                else -> {}
            }
            // Remote video is looked for again once ICE connects, in case no track callback has
            // delivered it.
            if (newState == PeerConnection.IceConnectionState.CONNECTED ||
                newState == PeerConnection.IceConnectionState.COMPLETED
            ) {
                refreshRemoteVideoFromReceivers()
            }
        }

        override fun onIceConnectionReceivingChange(receiving: Boolean) {}

        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {}

        override fun onIceCandidate(candidate: IceCandidate?) {
            if (candidate == null) return
            onIceCandidate?.invoke(candidateJson(candidate))
        }

        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}

        // Legacy stream callback. Together with onAddTrack, onTrack and
        // refreshRemoteVideoFromReceivers it feeds the same flow, and whichever reports a video
        // track last wins.
        override fun onAddStream(stream: MediaStream?) {
            val vt = stream?.videoTracks?.firstOrNull() ?: return
            vt.setEnabled(true)
            _remoteVideo.value = vt
        }

        override fun onRemoveStream(stream: MediaStream?) {}

        override fun onDataChannel(dc: DataChannel?) {}

        override fun onRenegotiationNeeded() {}

        override fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) {
            // Audio receivers fail the cast and are ignored.
            val t = receiver?.track() as? VideoTrack ?: return
            t.setEnabled(true)
            _remoteVideo.value = t
            Log.i(TAG, "Remote video track attached via onAddTrack")
        }

        override fun onTrack(transceiver: RtpTransceiver?) {
            val t = transceiver?.receiver?.track() as? VideoTrack ?: return
            t.setEnabled(true)
            _remoteVideo.value = t
            Log.i(TAG, "Remote video track attached via onTrack")
        }

        // Only CONNECTED is handled here. For every other state the status text comes from
        // onIceConnectionChange.
        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
            if (newState == PeerConnection.PeerConnectionState.CONNECTED) {
                _statusText.value = "Connected"
                refreshRemoteVideoFromReceivers()
            }
        }
    }

    /**
     * Can be called repeatedly, because addTrackIfMissing adds each track at most once. Video is
     * attached only when isVideo is set.
     */
    fun addLocalTracks() {
        val pc = peerConnection ?: return
        localAudioTrack?.let { addTrackIfMissing(pc, it) }
        if (isVideo) localVideoTrack?.let { addTrackIfMissing(pc, it) }
    }

    /**
     * Deduplicates by track id among existing senders, which keeps createOffer, handleOffer and
     * enableVideo from adding the same track twice. An addTrack exception is logged and not
     * rethrown.
     */
    private fun addTrackIfMissing(pc: PeerConnection, track: MediaStreamTrack) {
        if (pc.senders.any { it.track()?.id() == track.id() }) return
        try {
            // Every track uses the same stream id, so the remote side groups audio and video into
            // one stream.
            val sender = pc.addTrack(track, listOf(STREAM_ID))
            if (track is VideoTrack) {
                applyHighQualityVideoSenderParams(sender)
            }
        } catch (e: Exception) {
            Log.w(TAG, "addTrack failed: ${track.kind()}", e)
        }
    }

    /**
     * Best-effort bitrate/framerate settings for the video sender.
     * Failures are logged and the defaults stay in place.
     */
    private fun applyHighQualityVideoSenderParams(sender: RtpSender?) {
        // For example, each encoding is held between 150 kbps and 2.5 Mbps at up to 30 fps.
        // BALANCED lets WebRTC lower both resolution and frame rate when bandwidth drops.
        if (sender == null) return
        try {
            // The parameters object is a copy, so the edits below take effect only through
            // setParameters.
            val params = sender.parameters ?: return
            params.degradationPreference = RtpParameters.DegradationPreference.BALANCED
            params.encodings.forEach { encoding ->
                encoding.maxBitrateBps = 2_500_000
                encoding.minBitrateBps = 150_000
                encoding.maxFramerate = 30
            }
            sender.setParameters(params)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to apply video sender bitrate", e)
        }
    }

    /** Try HD first, fall back to SD if the camera doesn't support it. */
    private fun startCaptureBestEffort(capturer: CameraVideoCapturer) {
        // If both attempts fail, the method still returns normally. The track is then created but
        // gets no frames.
        try {
            capturer.startCapture(1280, 720, 30)
        } catch (e: Exception) {
            Log.w(TAG, "720p capture failed, falling back to 480p", e)
            try {
                capturer.startCapture(640, 480, 24)
            } catch (e2: Exception) {
                Log.e(TAG, "480p capture failed", e2)
            }
        }
    }

    /**
     * Create the local SDP offer, set it as the local description and
     * return it as signaling JSON.
     */
    suspend fun createOffer(): JSONObject {
        val pc = peerConnection ?: error("No peer")
        // Tracks must be attached before the offer is created so that the SDP includes their media
        // sections.
        addLocalTracks()
        val constraints = MediaConstraints()
        val desc = createOfferSuspend(pc, constraints)
        // Setting the local description starts candidate gathering, and from here candidates flow
        // to the onIce callback.
        setLocalDescriptionSuspend(pc, desc)
        return JSONObject()
            .put("type", "offer")
            .put("sdp", desc.description)
    }

    /**
     * Accept a remote offer and produce an SDP answer.
     *
     * Sequence:
     *   1. `setRemoteDescription` (suspend)
     *   2. Apply any locally-cached ICE candidates that arrived before
     *      the remote description was set
     *   3. `createAnswer` + `setLocalDescription` (suspend pair)
     */
    suspend fun handleOffer(offer: JSONObject): JSONObject {
        val pc = peerConnection ?: error("No peer")
        val sdp = offer.optString("sdp")
        // A payload typed "answer" is applied as ANSWER. Any other or missing type is treated as
        // OFFER.
        val type = if (offer.optString("type", "offer") == "answer")
            SessionDescription.Type.ANSWER else SessionDescription.Type.OFFER
        val sdpDesc = SessionDescription(type, sdp)
        setRemoteDescriptionSuspend(pc, sdpDesc)
        // Candidates buffered before this point can only be applied now that a remote description
        // exists.
        flushPendingCandidates()
        // Under Unified Plan, tracks added after the remote offer reuse the transceivers it
        // created, so the answer matches the offer's media sections.
        addLocalTracks()
        val constraints = MediaConstraints()
        val answer = createAnswerSuspend(pc, constraints)
        setLocalDescriptionSuspend(pc, answer)
        return JSONObject()
            .put("type", "answer")
            .put("sdp", answer.description)
    }

    /**
     * Returns silently when there is no connection, whereas handleOffer throws in that case.
     */
    suspend fun handleAnswer(answer: JSONObject) {
        val pc = peerConnection ?: return
        val sdp = answer.optString("sdp")
        val desc = SessionDescription(SessionDescription.Type.ANSWER, sdp)
        setRemoteDescriptionSuspend(pc, desc)
        flushPendingCandidates()
    }

    /**
     * Apply a remote ICE candidate as it arrives over the signalling
     * channel. If the remote description hasn't been set yet, buffer
     * the candidate and replay it later in [flushPendingCandidates].
     */
    suspend fun handleRemoteIce(candidate: JSONObject) {
        // Candidates are dropped when there is no connection or the candidate text is blank.
        val pc = peerConnection ?: return
        val c = candidate.optString("candidate")
        if (c.isBlank()) return
        // Explicit checks are needed because org.json's optString turns a JSON null into the text
        // "null".
        val mid = if (candidate.has("sdpMid") && !candidate.isNull("sdpMid")) candidate.optString("sdpMid") else null
        // Accepts a number or a numeric string. For example, 1 or "1" gives 1, while "x" or a
        // missing key gives 0.
        val index = when (val raw = candidate.opt("sdpMLineIndex")) {
            is Number -> raw.toInt()
            is String -> raw.toIntOrNull() ?: 0
            else -> 0
        }
        val ice = IceCandidate(mid, index, c)
        // addIceCandidate needs a remote description, so until one exists the candidate is queued
        // instead.
        if (pc.remoteDescription != null) {
            pc.addIceCandidate(ice)
        } else {
            pendingCandidates.add(ice)
        }
    }

    /**
     * A disabled audio track sends silence rather than removing the sender. The flow is updated
     * even when no track exists yet.
     */
    fun setMuted(muted: Boolean) {
        _muted.value = muted
        localAudioTrack?.setEnabled(!muted)
    }

    fun toggleMute() {
        setMuted(!_muted.value)
    }

    fun setVideoEnabled(enabled: Boolean) {
        _videoEnabled.value = enabled
        localVideoTrack?.setEnabled(enabled)
    }

    /**
     * Does nothing on voice-only calls, so the flow cannot claim video is on when there is no
     * track.
     */
    fun toggleVideoEnabled() {
        if (isVideo && localVideoTrack != null) {
            setVideoEnabled(!_videoEnabled.value)
        }
    }

    /** Some devices only expose remote video via receivers after ICE settles. */
    fun refreshRemoteVideoFromReceivers() {
        val pc = peerConnection ?: return
        for (r in pc.receivers) {
            val v = r.track() as? VideoTrack ?: continue
            v.setEnabled(true)
            _remoteVideo.value = v
            break
        }
    }

    /**
     * Capture is stopped before the capturer is disposed, and stop failures are ignored so
     * teardown continues. Sources are disposed before the connection is closed. After this the
     * instance can start a new call through prepareLocalMedia and createPeerConnection.
     */
    fun hangup() {
        try {
            videoCapturer?.stopCapture()
        } catch (_: Exception) {
        }
        videoCapturer?.dispose()
        videoCapturer = null
        surfaceHelper?.dispose()
        surfaceHelper = null
        videoSource?.dispose()
        videoSource = null
        audioSource?.dispose()
        audioSource = null
        localVideoTrack = null
        localAudioTrack = null
        _localVideo.value = null
        _remoteVideo.value = null
        _muted.value = false
        _videoEnabled.value = false
        _isFrontCamera.value = true
        peerConnection?.close()
        peerConnection?.dispose()
        peerConnection = null
        pendingCandidates.clear()
        _connectionState.value = "closed"
        _statusText.value = ""
        peerId = null
        isVideo = false
    }

    private fun flushPendingCandidates() {
        val pc = peerConnection ?: return
        // Copying and then clearing leaves the list empty before any candidate is applied.
        val copy = pendingCandidates.toList()
        pendingCandidates.clear()
        for (c in copy) {
            pc.addIceCandidate(c)
        }
    }

    /**
     * Each wrapper suspends until its observer resumes it. If the caller is cancelled first, the
     * coroutine ends with CancellationException and the observer's later resume is ignored.
     */
    private suspend fun createOfferSuspend(pc: PeerConnection, constraints: MediaConstraints): SessionDescription =
        suspendCancellableCoroutine { cont -> pc.createOffer(createObserver(cont), constraints) }

    private suspend fun createAnswerSuspend(pc: PeerConnection, constraints: MediaConstraints): SessionDescription =
        suspendCancellableCoroutine { cont -> pc.createAnswer(createObserver(cont), constraints) }

    private suspend fun setLocalDescriptionSuspend(pc: PeerConnection, desc: SessionDescription) =
        suspendCancellableCoroutine<Unit> { cont -> pc.setLocalDescription(setObserver(cont), desc) }

    private suspend fun setRemoteDescriptionSuspend(pc: PeerConnection, desc: SessionDescription) =
        suspendCancellableCoroutine<Unit> { cont -> pc.setRemoteDescription(setObserver(cont), desc) }

    /** Resumes with the created description; a failure resumes with its message as an exception. */
    private fun createObserver(cont: CancellableContinuation<SessionDescription>) = object : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription?) {
            if (sdp != null) cont.resume(sdp) else cont.resumeWithException(IllegalStateException("Empty SDP"))
        }
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String?) {
            cont.resumeWithException(IllegalStateException("SDP create failed: $error"))
        }
        override fun onSetFailure(error: String?) {}
    }

    /** Resumes once the description is set; a failure resumes with its message as an exception. */
    private fun setObserver(cont: CancellableContinuation<Unit>) = object : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription?) {}
        override fun onSetSuccess() {
            cont.resume(Unit)
        }
        override fun onCreateFailure(error: String?) {}
        override fun onSetFailure(error: String?) {
            cont.resumeWithException(IllegalStateException("SDP set failed: $error"))
        }
    }

    /**
     * Prefers the first front-facing camera and otherwise uses the first camera listed. Returns
     * null when there is none, and sets isFrontCamera to match the choice.
     */
    private fun createCapturer(): CameraVideoCapturer? {
        val enumerator: CameraEnumerator = Camera2Enumerator(appContext)
        val names = enumerator.deviceNames
        val front = names.firstOrNull { enumerator.isFrontFacing(it) }
        val deviceName = front ?: names.firstOrNull() ?: return null
        _isFrontCamera.value = (front != null)
        return enumerator.createCapturer(deviceName, null)
    }

    /**
     * Uses the same keys that handleRemoteIce reads, so both ends of this class can exchange
     * candidates.
     */
    private fun candidateJson(c: IceCandidate): JSONObject {
        return JSONObject()
            .put("candidate", c.sdp)
            .put("sdpMLineIndex", c.sdpMLineIndex)
            .put("sdpMid", c.sdpMid)
    }

    /**
     * Credentials are set only when both username and credential are non-blank. Otherwise, for
     * example for a plain STUN entry, the server is built without authentication.
     */
    private fun IceServerConfig.toPeerIce(): PeerConnection.IceServer {
        val b = PeerConnection.IceServer.builder(urls)
        if (!username.isNullOrBlank() && !credential.isNullOrBlank()) {
            b.setUsername(username).setPassword(credential)
        }
        return b.createIceServer()
    }

    /**
     * Fallback list used until loadIceServers supplies a non-empty one.
     */
    private fun defaultIce(): List<PeerConnection.IceServer> = listOf(
        PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
        PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302").createIceServer(),
    )

    companion object {
        private const val TAG = "YoyoWebRTC"
        // Shared by every track added in addTrackIfMissing.
        private const val STREAM_ID = "yoyo_stream"
    }
}
