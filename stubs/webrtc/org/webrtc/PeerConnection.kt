// Stand-in for org.webrtc.PeerConnection. The real WebRTC engine is native code with camera and
// microphone and runs only on a device. This one sends no media: it does the signalling side of a
// call in plain Kotlin, so that two connections in one JVM can reach each other through the app's
// own signalling. It writes its offers and answers from its transceivers (one m-section each:
// kind, mid, direction, the sender's track), applies the peer's descriptions (new m-sections
// become transceivers whose receivers the observer is told about), gathers host candidates from
// this machine's network interfaces after setLocalDescription (no STUN/TURN server is reached),
// takes the peer's candidates, and counts as connected once both descriptions are set, its own
// candidates are gathered and a candidate of the peer is in. Observers are called on the factory's
// signalling thread, in order; nothing is reported after close().
package org.webrtc

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.UUID
import java.util.concurrent.Executor
import kotlin.random.Random

class PeerConnection internal constructor(
    private val signalingThread: Executor,
    rtcConfig: RTCConfiguration,
    private val pcObserver: Observer,
) {
    /**
     * The real SignalingState also has HAVE_LOCAL_PRANSWER, HAVE_REMOTE_PRANSWER and CLOSED. This
     * one has no closed value, and close() reports no signalling change because report drops every
     * event once closed is set.
     */
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER }

    /**
     * The real enum also has DISCONNECTED and CLOSED. Here setIce is only ever called with
     * CHECKING and then CONNECTED, so COMPLETED and FAILED are never reported.
     */
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED }

    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    /**
     * The real enum also has DISCONNECTED, FAILED and CLOSED. Here the state goes only from
     * CONNECTING to CONNECTED, and NEW is never reported.
     */
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED }

    /**
     * The real enum also has PLAN_B. The sdpSemantics setting is never read: each transceiver
     * always gets its own m-section.
     */
    enum class SdpSemantics { UNIFIED_PLAN }

    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    /**
     * The real enum also has MAXCOMPAT. Only MAXBUNDLE changes anything here: it adds one BUNDLE
     * group to written descriptions, and candidates are gathered for the first m-section alone.
     */
    enum class BundlePolicy { BALANCED, MAXBUNDLE }

    /**
     * The real enum also has NEGOTIATE. The rtcpMuxPolicy setting is never read, and every
     * m-section is written with a=rtcp-mux.
     */
    enum class RtcpMuxPolicy { REQUIRE }

    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""

            fun setUsername(username: String): Builder = apply { this.username = username }

            fun setPassword(password: String): Builder = apply { this.password = password }

            fun createIceServer(): IceServer = IceServer(urls, username, password)
        }

        companion object {
            fun builder(uri: String): Builder = Builder(listOf(uri))

            fun builder(urls: List<String>): Builder = Builder(urls)
        }
    }

    class RTCConfiguration(val iceServers: List<IceServer>) {
        var sdpSemantics = SdpSemantics.UNIFIED_PLAN
        var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
        var bundlePolicy = BundlePolicy.BALANCED
        var rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE
    }

    interface Observer {
        fun onSignalingChange(newState: SignalingState?)
        fun onIceConnectionChange(newState: IceConnectionState?)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState?)
        fun onIceCandidate(candidate: IceCandidate?)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?)
        fun onAddStream(stream: MediaStream?)
        fun onRemoveStream(stream: MediaStream?)
        fun onDataChannel(dc: DataChannel?)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?)
        fun onTrack(transceiver: RtpTransceiver?)
        fun onConnectionChange(newState: PeerConnectionState?)
    }

    /** One m-section as written into or read from a description. */
    private class Section(val kind: String, val mid: String, val direction: String, val streamId: String?, val trackId: String?) {
        val sends get() = direction == "sendrecv" || direction == "sendonly"
        val receives get() = direction == "sendrecv" || direction == "recvonly"
    }

    private class Sdp(val ufrag: String, val sections: List<Section>)

    private val lock = Any()
    /**
     * Of rtcConfig, only the bundle and gathering policies are read. Its iceServers list, which
     * the real class uses for server-reflexive and relay candidates, is ignored, so only host
     * candidates appear.
     */
    private val maxBundle = rtcConfig.bundlePolicy == BundlePolicy.MAXBUNDLE
    private val gatherContinually = rtcConfig.continualGatheringPolicy == ContinualGatheringPolicy.GATHER_CONTINUALLY
    private val iceUfrag = token(4)
    private val icePwd = token(24)
    private val sessionId = Random.nextLong(1, Long.MAX_VALUE)
    private var sdpVersion = 1L

    private val transceivers = mutableListOf<RtpTransceiver>()

    /** The transceivers in m-line order; a transceiver joins when it gets its mid. */
    private val mLines = mutableListOf<RtpTransceiver>()
    private val remoteStreams = mutableMapOf<String, MediaStream>()
    private var localDesc: SessionDescription? = null
    private var remoteDesc: SessionDescription? = null
    private var remote: Sdp? = null
    private val gatheredMids = mutableSetOf<String>()
    private val localCandidates = mutableListOf<IceCandidate>()
    private val remoteCandidates = mutableListOf<IceCandidate>()
    private var signalingState = SignalingState.STABLE
    private var gatheringState = IceGatheringState.NEW
    private var iceState = IceConnectionState.NEW
    private var closed = false

    val remoteDescription: SessionDescription?
        get() = synchronized(lock) { remoteDesc }

    val senders: List<RtpSender>
        get() = synchronized(lock) { transceivers.map { it.sender } }

    val receivers: List<RtpReceiver>
        get() = synchronized(lock) { transceivers.map { it.receiver } }

    /** The track goes to a transceiver a remote offer made for its kind and not yet sending, else to a new one. */
    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender = synchronized(lock) {
        check(!closed) { CLOSED }
        val t = transceivers.firstOrNull { it.fromRemote && it.kind == track.kind() && it.sender.currentTrack == null }
            ?: newTransceiver(track.kind(), fromRemote = false)
        t.sender.currentTrack = track
        t.sender.streamIds = streamIds
        report { onRenegotiationNeeded() }
        t.sender
    }

    /**
     * The constraints are ignored, unlike the real class, which takes offer options such as
     * OfferToReceiveAudio, OfferToReceiveVideo and IceRestart from them. Every m-section is
     * offered as receiving, and it sends only where its sender has a track.
     */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        val result = synchronized(lock) {
            runCatching {
                check(!closed) { CLOSED }
                for (t in transceivers) {
                    if (t.mid == null) {
                        t.mid = generateSequence(0) { it + 1 }.map { it.toString() }.first { m -> mLines.none { it.mid == m } }
                        mLines += t
                    }
                }
                SessionDescription(
                    SessionDescription.Type.OFFER,
                    write(mLines.map { t -> section(t, send = t.sender.currentTrack != null, recv = true) }),
                )
            }
        }
        signalingThread.execute { result.fold(observer::onCreateSuccess) { observer.onCreateFailure(it.message) } }
    }

    /** Each m-section of the peer's offer is answered: sending where the peer receives and a track is set, receiving where the peer sends. */
    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) {
        val result = synchronized(lock) {
            runCatching {
                check(!closed) { CLOSED }
                checkState(SignalingState.HAVE_REMOTE_OFFER)
                val offer = remote!!
                SessionDescription(
                    SessionDescription.Type.ANSWER,
                    write(mLines.zip(offer.sections) { t, s -> section(t, send = t.sender.currentTrack != null && s.receives, recv = s.sends) }),
                )
            }
        }
        signalingThread.execute { result.fold(observer::onCreateSuccess) { observer.onCreateFailure(it.message) } }
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) {
        val result = synchronized(lock) {
            runCatching {
                check(!closed) { CLOSED }
                val parsed = checkNotNull(parse(sdp.description)) { "Failed to parse SessionDescription." }
                when (sdp.type) {
                    SessionDescription.Type.OFFER -> {
                        checkState(SignalingState.STABLE, SignalingState.HAVE_LOCAL_OFFER)
                        setSignaling(SignalingState.HAVE_LOCAL_OFFER)
                    }
                    SessionDescription.Type.ANSWER -> {
                        checkState(SignalingState.HAVE_REMOTE_OFFER)
                        setSignaling(SignalingState.STABLE)
                    }
                }
                localDesc = sdp
                parsed
            }
        }
        signalingThread.execute { result.fold({ observer.onSetSuccess() }, { observer.onSetFailure(it.message) }) }
        // Candidates are gathered after the success is reported, as a later task on the same thread.
        result.onSuccess { parsed ->
            signalingThread.execute {
                synchronized(lock) {
                    if (!closed) {
                        gather(parsed.sections)
                        updateIce()
                    }
                }
            }
        }
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) {
        val result = synchronized(lock) {
            runCatching {
                check(!closed) { CLOSED }
                val parsed = checkNotNull(parse(sdp.description)) { "Failed to parse SessionDescription." }
                when (sdp.type) {
                    SessionDescription.Type.OFFER -> {
                        checkState(SignalingState.STABLE, SignalingState.HAVE_REMOTE_OFFER)
                        check(mLines.withIndex().all { (i, t) -> parsed.sections.getOrNull(i)?.let { it.mid == t.mid && it.kind == t.kind } == true }) {
                            "The order of m-lines in the offer doesn't match the previous one."
                        }
                        for (s in parsed.sections.drop(mLines.size)) {
                            val t = transceivers.firstOrNull { it.mid == null && it.kind == s.kind } ?: newTransceiver(s.kind, fromRemote = true)
                            t.mid = s.mid
                            mLines += t
                        }
                        setSignaling(SignalingState.HAVE_REMOTE_OFFER)
                    }
                    SessionDescription.Type.ANSWER -> {
                        checkState(SignalingState.HAVE_LOCAL_OFFER)
                        check(parsed.sections.map { it.mid } == mLines.map { it.mid }) { "The answer's m-sections don't match the offer's." }
                        setSignaling(SignalingState.STABLE)
                    }
                }
                remote = parsed
                remoteDesc = sdp
                mLines.zip(parsed.sections).forEach { (t, s) -> receive(t, s) }
                updateIce()
            }
        }
        signalingThread.execute { result.fold({ observer.onSetSuccess() }, { observer.onSetFailure(it.message) }) }
    }

    /** Taken when it names an m-section of the remote description and, if it names one, the peer's ufrag. */
    fun addIceCandidate(candidate: IceCandidate): Boolean = synchronized(lock) {
        val sdp = remote
        val section = when {
            closed || sdp == null -> null
            candidate.sdpMid != null -> sdp.sections.firstOrNull { it.mid == candidate.sdpMid }
            else -> sdp.sections.getOrNull(candidate.sdpMLineIndex)
        }
        val fields = candidate.sdp.removePrefix("a=").split(' ')
        val ufrag = fields.drop(8).chunked(2).firstOrNull { it[0] == "ufrag" }?.getOrNull(1)
        val valid = section != null && fields.size >= 8 && fields[0].startsWith("candidate:") &&
            fields[5].toIntOrNull() != null && fields[6] == "typ" && (ufrag == null || ufrag == sdp?.ufrag)
        if (valid) {
            remoteCandidates += candidate
            updateIce()
        }
        valid
    }

    fun close() {
        synchronized(lock) { closed = true }
    }

    fun dispose() {
        synchronized(lock) {
            closed = true
            transceivers.clear()
            mLines.clear()
        }
    }

    private fun newTransceiver(kind: String, fromRemote: Boolean): RtpTransceiver {
        val id = UUID.randomUUID().toString()
        val track = if (kind == MediaStreamTrack.AUDIO_TRACK_KIND) AudioTrack(id) else VideoTrack(id)
        return RtpTransceiver(kind, RtpSender(), RtpReceiver(track), fromRemote).also { transceivers += it }
    }

    private fun section(t: RtpTransceiver, send: Boolean, recv: Boolean): Section {
        val direction = when {
            send && recv -> "sendrecv"
            send -> "sendonly"
            recv -> "recvonly"
            else -> "inactive"
        }
        val track = t.sender.currentTrack
        return Section(t.kind, t.mid!!, direction, t.sender.streamIds.firstOrNull(), track?.id())
    }

    private fun write(sections: List<Section>): String = buildString {
        append("v=0\r\n")
        append("o=- $sessionId ${sdpVersion++} IN IP4 0.0.0.0\r\n")
        append("s=-\r\nt=0 0\r\n")
        if (maxBundle && sections.isNotEmpty()) append("a=group:BUNDLE ${sections.joinToString(" ") { it.mid }}\r\n")
        append("a=ice-ufrag:$iceUfrag\r\na=ice-pwd:$icePwd\r\n")
        for (s in sections) {
            val (payload, codec) = CODECS.getValue(s.kind)
            append("m=${s.kind} 9 UDP/TLS/RTP/SAVPF $payload\r\n")
            append("a=mid:${s.mid}\r\n")
            append("a=${s.direction}\r\n")
            if (s.trackId != null) append("a=msid:${s.streamId ?: "-"} ${s.trackId}\r\n")
            append("a=rtcp-mux\r\n")
            append("a=rtpmap:$payload $codec\r\n")
        }
    }

    private fun parse(text: String): Sdp? {
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        if (lines.firstOrNull() != "v=0") return null
        val ufrag = lines.firstOrNull { it.startsWith("a=ice-ufrag:") }?.substringAfter(':') ?: return null
        val blocks = mutableListOf<MutableList<String>>()
        for (line in lines) {
            if (line.startsWith("m=")) blocks += mutableListOf(line) else blocks.lastOrNull()?.add(line)
        }
        val sections = blocks.map { block ->
            val attrs = block.drop(1).filter { it.startsWith("a=") }.map { it.removePrefix("a=") }
            val msid = attrs.firstOrNull { it.startsWith("msid:") }?.substringAfter(':')?.split(' ')
            Section(
                kind = block[0].removePrefix("m=").substringBefore(' ').takeIf { it in CODECS } ?: return null,
                mid = attrs.firstOrNull { it.startsWith("mid:") }?.substringAfter(':') ?: return null,
                direction = attrs.firstOrNull { it in DIRECTIONS } ?: "sendrecv",
                streamId = msid?.getOrNull(0)?.takeIf { it != "-" },
                trackId = msid?.getOrNull(1),
            )
        }
        return Sdp(ufrag, sections)
    }

    /** Reports the receiver of an m-section the peer starts sending on, with the stream its msid names. */
    private fun receive(t: RtpTransceiver, s: Section) {
        if (s.sends && !t.remoteSends) {
            val track = t.receiver.track()
            val streams = listOfNotNull(s.streamId).map { id ->
                remoteStreams.getOrPut(id) { MediaStream(id) }.also { stream ->
                    if (track is AudioTrack && track !in stream.audioTracks) stream.audioTracks += track
                    if (track is VideoTrack && track !in stream.videoTracks) stream.videoTracks += track
                }
            }
            report { onAddTrack(t.receiver, streams.toTypedArray()) }
            report { onTrack(t) }
        }
        t.remoteSends = s.sends
    }

    /**
     * One transport per m-section, or one for all with max-bundle (the first m-section's); each
     * gets a host candidate per address of this machine. Priorities follow RFC 8445 (host type
     * preference 126, local preference by address order, component 1).
     */
    private fun gather(sections: List<Section>) {
        val transports = (if (maxBundle) sections.take(1) else sections).filter { it.mid !in gatheredMids }
        if (transports.isEmpty()) return
        setGathering(IceGatheringState.GATHERING)
        val addresses = hostAddresses()
        for (s in transports) {
            gatheredMids += s.mid
            addresses.forEachIndexed { n, address ->
                val ip = address.hostAddress
                val priority = (126L shl 24) + ((65535L - n) shl 8) + 255
                val port = Random.nextInt(49152, 65536)
                val candidate = IceCandidate(
                    s.mid,
                    sections.indexOf(s),
                    "candidate:${"host$ip".hashCode().toUInt()} 1 udp $priority $ip $port typ host generation 0 ufrag $iceUfrag",
                )
                localCandidates += candidate
                report { onIceCandidate(candidate) }
            }
        }
        if (!gatherContinually) setGathering(IceGatheringState.COMPLETE)
    }

    /** The machine's IPv4 addresses of running interfaces, loopback only when there is no other. */
    private fun hostAddresses(): List<InetAddress> {
        val all = runCatching {
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .filter { it.isUp }
                .flatMap { it.inetAddresses.toList() }
                .filterIsInstance<Inet4Address>()
        }.getOrDefault(emptyList())
        return all.filterNot { it.isLoopbackAddress }.ifEmpty { listOf(InetAddress.getLoopbackAddress()) }
    }

    /** Checks start once both descriptions are set and candidates gathered; they succeed once a peer candidate is in. */
    private fun updateIce() {
        if (localDesc == null || remoteDesc == null || localCandidates.isEmpty()) return
        if (iceState == IceConnectionState.NEW) {
            setIce(IceConnectionState.CHECKING)
            setConnection(PeerConnectionState.CONNECTING)
        }
        if (iceState == IceConnectionState.CHECKING && remoteCandidates.isNotEmpty()) {
            setIce(IceConnectionState.CONNECTED)
            report { onIceConnectionReceivingChange(true) }
            setConnection(PeerConnectionState.CONNECTED)
        }
    }

    private fun checkState(vararg allowed: SignalingState) {
        check(signalingState in allowed) { "Called in wrong state: ${signalingState.name.lowercase()}" }
    }

    private fun setSignaling(state: SignalingState) {
        if (signalingState == state) return
        signalingState = state
        report { onSignalingChange(state) }
    }

    private fun setGathering(state: IceGatheringState) {
        if (gatheringState == state) return
        gatheringState = state
        report { onIceGatheringChange(state) }
    }

    private fun setIce(state: IceConnectionState) {
        iceState = state
        report { onIceConnectionChange(state) }
    }

    private fun setConnection(state: PeerConnectionState) {
        report { onConnectionChange(state) }
    }

    /** Runs on the signalling thread after what is already queued, unless the connection is closed by then. */
    private fun report(event: Observer.() -> Unit) {
        signalingThread.execute {
            if (!synchronized(lock) { closed }) pcObserver.event()
        }
    }

    private companion object {
        const val CLOSED = "PeerConnection is closed."
        val DIRECTIONS = setOf("sendrecv", "sendonly", "recvonly", "inactive")
        val CODECS = mapOf(
            MediaStreamTrack.AUDIO_TRACK_KIND to ("111" to "opus/48000/2"),
            MediaStreamTrack.VIDEO_TRACK_KIND to ("96" to "VP8/90000"),
        )

        fun token(length: Int): String {
            val chars = ('a'..'z') + ('A'..'Z') + ('0'..'9') + '+' + '/'
            return (1..length).map { chars.random() }.joinToString("")
        }
    }
}
