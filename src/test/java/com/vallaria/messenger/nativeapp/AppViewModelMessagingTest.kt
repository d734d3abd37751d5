/*
 * Drives AppViewModel as one signed-in user while a second account plays the peer, and checks
 * direct text, offline queuing, image upload and room messaging end to end. The peer is registered
 * through its own ApiClient and SessionStore and connects on a separate SocketService. Before each
 * test, signInBoth registers both users under one random suffix and waits until both sockets
 * report authenticated. After each test, signOff stops the collectors and disconnects both
 * sockets. The record helper captures every value a flow emits into a list, so the assertions can
 * check the whole history of a flow and not only its latest value.
 */
package com.vallaria.messenger.nativeapp

import androidx.test.core.app.ApplicationProvider
import com.vallaria.messenger.nativeapp.data.ApiClient
import com.vallaria.messenger.nativeapp.data.ChatMessage
import com.vallaria.messenger.nativeapp.data.ContactBuddy
import com.vallaria.messenger.nativeapp.data.ImageUploadStatus
import com.vallaria.messenger.nativeapp.data.SessionStore
import com.vallaria.messenger.nativeapp.data.YoyoUser
import com.vallaria.messenger.nativeapp.data.postAuth
import com.vallaria.messenger.nativeapp.socket.SocketService
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Direct chat, media and rooms through AppViewModel, with a second user on a phone of its own. */
@RunWith(RobolectricTestRunner::class)
class AppViewModelMessagingTest {
    private val app = ApplicationProvider.getApplicationContext<YoyoApp>()
    /**
     * Collectors started by record run here. Unconfined starts each one in the calling thread at
     * once instead of queuing it, and SupervisorJob keeps one failing collector from cancelling
     * the others.
     */
    private val watchers = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    private lateinit var vm: AppViewModel
    private lateinit var bob: YoyoUser
    private val bobSocket = SocketService()

    @Before fun signInBoth() = runBlocking {
        StandInServer.server
        // A six-digit suffix, 100000 to 998999 or so, gives both users fresh names such as
        // "bob123456" and "ann123456", so accounts left over from earlier runs do not clash.
        val tag = Random.nextInt(100_000, 999_999)
        val bobApi = ApiClient(SessionStore(OtherPhone(app)))
        val bobAuth = bobApi.postAuth(
            "/api/auth/register", JSONObject().put("yahooId", "bob$tag").put("password", "secret-1"), persist = true,
        )
        bob = bobAuth.user
        bobSocket.connect(bobAuth.accessToken, bob.id)
        vm = AppViewModel(app)
        vm.register("ann$tag", "secret-1", "Ann")
        // Both flags are needed, because either user's messages could be lost if the tests started
        // before that side's socket had signed in.
        waitFor("both sockets signed in") { vm.authenticated.value && bobSocket.authenticated.value }
    }

    @After fun signOff() {
        // The collectors are cancelled before the sockets go down, so they do not keep recording
        // while disconnecting.
        watchers.cancel()
        vm.socket.disconnect()
        bobSocket.disconnect()
    }

    @Test fun textReachesThePeerAndThePlaceholderBecomesTheServersMessage() {
        val shown = record(vm.chatMessages)
        val inbox = record(bobSocket.messageReceived)
        vm.openChat(bobBuddy())
        vm.sendMessage("hello Bob")

        waitFor("Bob's copy") { inbox.any { it.body == "hello Bob" } }
        waitFor("the delivered tick") { mine("hello Bob", shown).lastOrNull()?.deliveryStatus == "delivered" }
        val states = mine("hello Bob", shown)
        // The first state of the message has a non-positive id, which marks the local row shown
        // before the server answers.
        assertTrue(states.first().id <= 0)
        val sent = states.first { it.id > 0 }
        // The first state with a positive id carries the server's id, which must equal the id on
        // Bob's copy.
        assertEquals(inbox.first { it.body == "hello Bob" }.id, sent.id)
        // Among states with a server id, the distinct statuses must be exactly "sent" and then
        // "delivered", in that order.
        assertEquals(listOf("sent", "delivered"), states.filter { it.id > 0 }.map { it.deliveryStatus }.distinct())
        // The placeholder is replaced, not kept beside the server's message, so the body appears
        // once.
        assertEquals(1, vm.chatMessages.value.count { it.body == "hello Bob" })
    }

    @Test fun aMessageWrittenOfflineWaitsInThePendingQueueUntilReconnecting() {
        val inbox = record(bobSocket.messageReceived)
        vm.openChat(bobBuddy())
        // Disconnecting before sending forces both messages into the pending database queue
        // instead of onto the socket.
        vm.socket.disconnect()
        vm.sendMessage("sent while offline")
        vm.sendMessage("sent while offline")

        waitFor("the queued rows") { pending().count { it.body == "sent while offline" } == 2 }
        assertTrue(inbox.none { it.body == "sent while offline" })
        // The server's confirmation of the first, by its client id, replaces that placeholder only.
        fun placeholders() = vm.chatMessages.value.filter { it.body == "sent while offline" && it.id < 0 }.distinctBy { it.clientMessageId }
        // Identical bodies are sent twice, so the two placeholders can only be told apart by
        // clientMessageId.
        waitFor("both placeholders") { placeholders().size == 2 }
        val (first, second) = placeholders()
        // A copy of the first placeholder with a positive id plays the server's confirmation.
        runBlocking { ChatMessageSentCollector(vm).emit(first.copy(id = 999_999_999)) }
        assertEquals(listOf(second.clientMessageId), placeholders().map { it.clientMessageId })
        // Reconnecting lets the queued message go out, and the queue then empties.
        vm.refreshConnection()
        waitFor("Bob's copy") { inbox.any { it.body == "sent while offline" } }
        waitFor("the emptied queue") { pending().isEmpty() }
    }

    @Test fun anImageIsUploadedAndArrivesWithTheSameBytes() {
        val uploads = record(vm.imageUploads)
        val inbox = record(bobSocket.messageReceived)
        // The 48,000 random bytes make it unlikely that a truncated or altered download still
        // matches.
        val bytes = Random.nextBytes(48_000)
        vm.openChat(bobBuddy())
        vm.sendImageBytes(bytes, "photo.jpg", "image/jpeg")

        waitFor("Bob's image") { inbox.any { it.isImage } }
        val url = inbox.first { it.isImage }.imageUrl()!!
        // The image is fetched with a separate OkHttpClient from the URL on Bob's copy, so the
        // test compares the bytes the server actually stores.
        val served = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }
        assertArrayEquals(bytes, served)
        // imageUploads emits lists, so flatten checks every upload entry ever shown for one that
        // reached 100 while SENDING.
        assertTrue(uploads.flatten().any { it.status == ImageUploadStatus.SENDING && it.progress == 100 })
    }

    @Test fun aRoomMessageReachesAMemberAddedToANewRoom() {
        val inbox = record(bobSocket.roomMessageReceived)
        // Bob subscribes before the room exists, and the test relies on that subscription covering
        // a room he is only added to later.
        bobSocket.emitSubscribeMemberRooms()
        vm.createRoom("Lobby", "", "General", false, false)
        // isOwner picks Ann's own room when other rooms share the name "Lobby".
        waitFor("the new room") { vm.roomsList.value.any { it.name == "Lobby" && it.isOwner } }
        vm.openRoom(vm.roomsList.value.first { it.name == "Lobby" && it.isOwner })
        waitFor("the room joined") { vm.roomMembers.value.isNotEmpty() }
        vm.addRoomMemberByYahooId(bob.yahooId)
        waitFor("Bob as a member") { vm.roomMembers.value.any { it.id == bob.id } }
        vm.sendRoomMessage("hi room")

        waitFor("Bob's copy") { inbox.any { it.body == "hi room" } }
        // Bob's copy must carry the id of the room Ann has open.
        assertEquals(vm.currentRoom.value!!.id, inbox.first { it.body == "hi room" }.roomId)
        waitFor("the confirmed message") { vm.roomMessages.value.any { it.body == "hi room" && it.id > 0 } }
    }

    private fun bobBuddy() = ContactBuddy(bob.id, bob.yahooId, bob.displayName)

    /**
     * This keeps, from each recorded list, the first message with the body and drops lists without
     * it. For example, lists [a], [], [a'] give [a, a'], which is that message's sequence of
     * states.
     */
    private fun mine(body: String, shown: List<List<ChatMessage>>): List<ChatMessage> =
        shown.mapNotNull { list -> list.firstOrNull { it.body == body } }

    /**
     * Reads the pending-message table from the app database, blocking the test thread.
     */
    private fun pending() = runBlocking { app.db.pendingMessageDao().getAll() }

    /** Every value [flow] gives from now on. */
    private fun <T> record(flow: Flow<T>): List<T> {
        // CopyOnWriteArrayList is used because the collector appends on the emitting thread while
        // the test thread reads.
        val seen = CopyOnWriteArrayList<T>()
        watchers.launch { flow.collect { seen += it } }
        return seen
    }

}
