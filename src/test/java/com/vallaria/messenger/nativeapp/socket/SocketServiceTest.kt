package com.vallaria.messenger.nativeapp.socket

import androidx.test.core.app.ApplicationProvider
import com.vallaria.messenger.nativeapp.StandInServer
import com.vallaria.messenger.nativeapp.YoyoApp
import com.vallaria.messenger.nativeapp.data.YoyoUser
import com.vallaria.messenger.nativeapp.data.createRoom
import com.vallaria.messenger.nativeapp.data.postAuth
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

/** The handlers run on the main looper, which this mode keeps on its own thread while the test waits. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class SocketServiceTest {
    private val app = ApplicationProvider.getApplicationContext<YoyoApp>()
    private val sockets = mutableListOf<SocketService>()

    @After fun disconnect() = sockets.forEach { it.disconnect() }

    @Test fun signsInAndEndsABadTokenInAuthError() = runBlocking<Unit> {
        val (alice, user) = signIn("ivy")
        // Skips null values and waits for the user id the socket reports; it must equal the id
        // returned at registration.
        assertEquals(user.id, withTimeout(TIMEOUT) { alice.authUserId.first { it != null } })

        val failed = CompletableDeferred<Unit>()
        val stranger = SocketService().also { sockets += it }
        stranger.onAuthFailed = { failed.complete(Unit) }
        // A token the server rejects, with no user id. onAuthFailed must fire, and the socket must
        // end up unauthenticated with its error text and status text set.
        stranger.connect("not-a-token", null)
        withTimeout(TIMEOUT) { failed.await() }
        assertFalse(stranger.authenticated.value)
        assertEquals("Session expired. Sign in again.", stranger.lastError.value)
        assertEquals("Sign in again", stranger.statusLabel.value)
    }

    @Test fun directMessageReachesThePeerAndComesBackSentAndDelivered() = runBlocking<Unit> {
        val (alice, _) = signIn("jack")
        val (bob, bobUser) = signIn("kate")
        // All three listeners are started before the send, so none of the three events can be
        // emitted while nothing is listening.
        val received = listen(bob.messageReceived)
        val sent = listen(alice.messageSent)
        val delivered = listen(alice.messageDelivered)

        alice.emitSendMessage(bobUser.id, "hi Kate", clientMessageId = "c-1")
        val msg = withTimeout(TIMEOUT) { received.await() }
        assertEquals("hi Kate", msg.body)
        assertEquals("c-1", withTimeout(TIMEOUT) { sent.await() }.clientMessageId)
        // The delivery event pairs the list of delivered message ids with the recipient's user id;
        // here that list is the single id the recipient received.
        assertEquals(listOf(msg.id) to bobUser.id, withTimeout(TIMEOUT) { delivered.await() })
    }

    @Test fun roomMessageReachesTheOtherMember() = runBlocking<Unit> {
        // Persisted, so that the createRoom call below runs as this account through app.api.
        val (alice, aliceUser) = signIn("liam", persist = true)
        val (bob, _) = signIn("mia")
        val room = app.api.createRoom("Lounge", "", "General", isPrivate = false)
        // The test waits for roomJoined before the room message is sent, so the second member has
        // joined by the time the message goes out.
        val joined = listen(bob.roomJoined)
        bob.emitJoinRoom(room.id)
        withTimeout(TIMEOUT) { joined.await() }

        val received = listen(bob.roomMessageReceived)
        alice.emitSendRoomMessage(room.id, "hello room")
        val msg = withTimeout(TIMEOUT) { received.await() }
        assertEquals(Triple(room.id, aliceUser.id, "hello room"), Triple(msg.roomId, msg.fromId, msg.body))
    }

    @Test fun webrtcOfferIsRelayedToTheCallee() = runBlocking<Unit> {
        val (alice, aliceUser) = signIn("noah")
        val (bob, bobUser) = signIn("olga")
        val offer = CompletableDeferred<Pair<Int, JSONObject>>()
        bob.onOffer = { fromId, sdp -> offer.complete(fromId to sdp) }

        alice.emitOffer(bobUser.id, JSONObject().put("type", "offer").put("sdp", "v=0"))
        val (fromId, sdp) = withTimeout(TIMEOUT) { offer.await() }
        assertEquals(aliceUser.id, fromId)
        assertEquals("v=0", sdp.getString("sdp"))
    }

    /** Registers [yahooId] over ApiClient and connects a SocketService of its own with the token. */
    private suspend fun signIn(yahooId: String, persist: Boolean = false): Pair<SocketService, YoyoUser> {
        StandInServer.server
        val auth = app.api.postAuth(
            "/api/auth/register", JSONObject().put("yahooId", yahooId).put("password", "secret-1"), persist = persist,
        )
        val socket = SocketService().also { sockets += it }
        socket.connect(auth.accessToken, auth.user.id)
        // Waits for authenticated to become true, so callers get back a socket the server has
        // already accepted.
        withTimeout(TIMEOUT) { socket.authenticated.first { it } }
        return socket to auth.user
    }

    /** Subscribes now, so that nothing emitted after this call is missed. */
    private fun <T> CoroutineScope.listen(flow: Flow<T>) = async(start = CoroutineStart.UNDISPATCHED) { flow.first() }

    private companion object {
        const val TIMEOUT = 10_000L
    }
}
