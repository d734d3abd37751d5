package com.vallaria.messenger.nativeapp.webrtc

import androidx.test.core.app.ApplicationProvider
import com.vallaria.messenger.nativeapp.StandInServer
import com.vallaria.messenger.nativeapp.YoyoApp
import com.vallaria.messenger.nativeapp.data.YoyoUser
import com.vallaria.messenger.nativeapp.data.postAuth
import com.vallaria.messenger.nativeapp.socket.SocketService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

/**
 * An audio call between two WebRTCManagers, signalled the way the app's call code does it
 * (SendLocalOffer, HandleIncomingOffer, HandleIncomingAnswer, IceCandidateSender, HandleRemoteCandidate):
 * each side's socket carries its offer, answer and candidates through the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class WebRTCManagerTest {
    private val app = ApplicationProvider.getApplicationContext<YoyoApp>()
    /**
     * In INSTRUMENTATION_TEST looper mode the main looper runs on its own thread. That lets these
     * launches proceed while the test thread is blocked in runBlocking. SupervisorJob keeps one
     * failed callback from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val sockets = mutableListOf<SocketService>()
    private val calls = mutableListOf<WebRTCManager>()

    /**
     * Calls are ended while their sockets are still open. Cancelling the scope last drops any
     * socket callback that is still queued.
     */
    @After fun end() {
        calls.forEach { it.hangup() }
        sockets.forEach { it.disconnect() }
        scope.cancel()
    }

    @Test fun audioCallConnectsBothSidesOverTheSocket() = runBlocking<Unit> {
        val (aliceSocket, alice) = signIn("tara")
        val (bobSocket, bob) = signIn("ugo")
        val caller = side(aliceSocket, peer = bob.id)
        val callee = side(bobSocket, peer = null)
        bobSocket.onOffer = { fromId, offer ->
            scope.launch {
                // The callee starts with no peer. Its candidate sender skips candidates while
                // peerId is null, so setting it here from the first offer is what lets its ICE
                // reach the caller.
                if (callee.peerId == null) callee.peerId = fromId
                bobSocket.emitAnswer(fromId, callee.handleOffer(offer))
            }
        }
        aliceSocket.onAnswer = { _, answer -> scope.launch { caller.handleAnswer(answer) } }

        // The offer goes out only after both sides and all handlers are in place, so the answer
        // cannot arrive before onAnswer is set.
        aliceSocket.emitOffer(bob.id, caller.createOffer())
        withTimeout(TIMEOUT) {
            caller.connectionState.first { it == "connected" }
            callee.connectionState.first { it == "connected" }
        }
        // Proves that the callee learned the caller's id from the offer and was never given it.
        assertEquals(alice.id, callee.peerId)
    }

    /** A side ready for an audio call: local audio, a peer connection whose candidates go to the peer, remote candidates taken in. */
    private fun side(socket: SocketService, peer: Int?) = WebRTCManager(app).also { rtc ->
        calls += rtc
        rtc.peerId = peer
        rtc.prepareLocalMedia(video = false)
        rtc.createPeerConnection { cand -> rtc.peerId?.let { socket.emitIce(it, cand) } }
        // Each remote candidate is handled on the main scope, in the same way as offers and
        // answers.
        socket.onIce = { _, cand -> scope.launch { rtc.handleRemoteIce(cand) } }
    }

    private suspend fun signIn(yahooId: String): Pair<SocketService, YoyoUser> {
        // This expression is evaluated only so that StandInServer is initialised before the first
        // request.
        StandInServer.server
        val auth = app.api.postAuth("/api/auth/register", JSONObject().put("yahooId", yahooId).put("password", "secret-1"), persist = false)
        val socket = SocketService().also { sockets += it }
        socket.connect(auth.accessToken, auth.user.id)
        // Waits until the socket reports authenticated, so the offers and candidates sent later go
        // out on a signed-in socket.
        withTimeout(TIMEOUT) { socket.authenticated.first { it } }
        return socket to auth.user
    }

    private companion object {
        /**
         * Ten seconds, which covers both sign-in and both sides reaching connected.
         */
        const val TIMEOUT = 10_000L
    }
}
