/*
 * Exercises room features end to end through AppViewModel as Ann, with Bob acting through a
 * SocketService and an ApiClient bound to an OtherPhone. Bob's session therefore lives in its own
 * preference files. Before each test both users register with a shared random tag, both sockets
 * sign in, and Bob subscribes to his member rooms. After each test the watchers scope is cancelled
 * and both sockets disconnect. Steps hand off through waitFor, which idles the main looper until a
 * view model flow, a recorded flow from Bob's socket, a notification or the server's store reaches
 * the expected state.
 */
package com.vallaria.messenger.nativeapp

import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.vallaria.messenger.nativeapp.data.ApiClient
import com.vallaria.messenger.nativeapp.data.ContactBuddy
import com.vallaria.messenger.nativeapp.data.RoomCallInvitePrefs
import com.vallaria.messenger.nativeapp.data.RoomSummary
import com.vallaria.messenger.nativeapp.data.SessionStore
import com.vallaria.messenger.nativeapp.data.YoyoUser
import com.vallaria.messenger.nativeapp.data.createRoom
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
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Rooms (jobs 52-58 and 61) through AppViewModel: Ann on this phone, Bob on a phone of his own. */
@RunWith(RobolectricTestRunner::class)
class JobsRoomsTest {
    private val app = ApplicationProvider.getApplicationContext<YoyoApp>()
    /**
     * With Dispatchers.Unconfined, each collector in record starts at once on the calling thread.
     * SupervisorJob keeps one collector's failure from cancelling the others, and signOff cancels
     * them all.
     */
    private val watchers = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    private val tag = Random.nextInt(100_000, 999_999)
    private lateinit var vm: AppViewModel
    private lateinit var ann: YoyoUser
    private lateinit var bob: YoyoUser
    /**
     * This OtherPhone uses the default "other" tag. bobApi stores Bob's token there, and
     * bobDecides reads it back.
     */
    private val bobPhone by lazy { OtherPhone(app) }
    private val bobApi by lazy { ApiClient(SessionStore(bobPhone)) }
    /**
     * Bob's socket is connected in signInBoth with the token from his registration, apart from
     * Ann's vm.socket.
     */
    private val bobSocket = SocketService()

    @Before fun signInBoth() = runBlocking {
        StandInServer.server
        val bobAuth = bobApi.postAuth(
            "/api/auth/register", JSONObject().put("yahooId", "bob$tag").put("password", "secret-1").put("displayName", "Bob"), persist = true,
        )
        bob = bobAuth.user
        // Bob's socket signs in with the access token and id returned by his own registration.
        bobSocket.connect(bobAuth.accessToken, bob.id)
        vm = AppViewModel(app)
        vm.register("ann$tag", "secret-1", "Ann")
        // The wait needs Ann's vm authenticated and her user loaded, and Bob's socket
        // authenticated.
        waitFor("both sockets signed in") { vm.authenticated.value && bobSocket.authenticated.value && vm.user.value != null }
        ann = vm.user.value!!
        // This is sent only after Bob's socket is authenticated.
        bobSocket.emitSubscribeMemberRooms()
    }

    @After fun signOff() {
        watchers.cancel()
        vm.socket.disconnect()
        bobSocket.disconnect()
    }

    /** Job 52: My rooms, Discover, search and the unread count that makes the tab's badge. */
    @Test fun browseMyRoomsDiscoverSearchAndUnread() {
        // Bob creates one public room and one private room; only the public one may appear in the
        // directory.
        val garden = bobRoom("Garden$tag", isPrivate = false)
        val vault = bobRoom("Vault$tag", isPrivate = true)

        vm.loadPublicRooms()
        waitFor("the directory") { listed(garden.id) != null }
        assertEquals(null, listed(vault.id))
        // The rooms list may also take a late answer to the sign-in's own load, so each search waits for its own result.
        val shown = record(vm.roomsList)
        vm.searchRooms("vault$tag")
        // The "vault" search must give a list holding neither room: the vault is private, and the
        // garden does not match the search.
        waitFor("the search") { shown.any { list -> list.none { it.id == vault.id || it.id == garden.id } } }
        vm.searchRooms("garden$tag")
        // The "garden" search must give a list holding only the garden.
        waitFor("the search hit") { shown.any { list -> list.map { it.id } == listOf(garden.id) } }

        vm.openRoom(listed(garden.id)!!)
        waitFor("the room joined") { vm.roomMembers.value.any { it.id == ann.id } }
        vm.closeRoomChat()
        // Bob writes once the server no longer has Ann reading the room and her own list is in, so neither reads his messages away.
        val store = StandInServer.server.store
        // The server's connections are read under the store's lock. No connection of Ann's may
        // still be viewing the garden or have it active.
        waitFor("the room left") { synchronized(store) { store.conns.values.none { it.userId == ann.id && garden.id in listOf(it.viewingRoomId, it.activeRoomId) } } }
        val mine = record(vm.roomsList)
        vm.loadMyRooms()
        // drop(1) skips the first recorded list, which can be the one already held. A list where
        // every room has isMember set and the garden is present is the answer to loadMyRooms.
        waitFor("my rooms") { mine.drop(1).any { list -> list.all { it.isMember } && list.any { it.id == garden.id } } }
        bobSocket.emitSendRoomMessage(garden.id, "one")
        bobSocket.emitSendRoomMessage(garden.id, "two")
        waitFor("two unread") { listed(garden.id)?.unreadCount == 2 }
        vm.openRoom(listed(garden.id)!!)
        // Opening the room must reset the unread count to 0 and load both of Bob's confirmed
        // messages.
        waitFor("read on opening") { listed(garden.id)?.unreadCount == 0 && vm.roomMessages.value.count { it.id > 0 } == 2 }
    }

    /** Jobs 53, 54 and 61: a private room made with an invitee, asking to join a private room, a request to mine, leaving. */
    @Test fun createPrivateRoomsAskToJoinAndLeave() {
        // Recording starts before any request, so every join request Bob's socket receives is
        // kept.
        val asked = record(bobSocket.roomJoinRequest)
        // A blank name must be refused. The wait also needs createRoomBusy to clear, so the
        // attempt is over.
        vm.createRoom(" ", "", "", false, false)
        waitFor("the refusal") { vm.createRoomError.value != null && !vm.createRoomBusy.value }
        // Clearing the error means the null check after the next create reflects only that call.
        vm.clearCreateRoomError()
        vm.createRoomAndInvite("Den$tag", "ours", "", true, false, listOf(bob.yahooId))
        waitFor("the new room") { vm.roomsList.value.any { it.name == "Den$tag" && it.isOwner && it.isPrivate } }
        assertEquals(null, vm.createRoomError.value)
        val den = vm.roomsList.value.first { it.name == "Den$tag" }
        // Bob's API is polled inside each waitFor round until the den is among Bob's own rooms.
        waitFor("Bob in the den") { runBlocking { bobApi.fetchRooms("mine") }.any { it.id == den.id } }

        vm.createRoom("Nook$tag", "", "", true, false)
        waitFor("the second room") { vm.roomsList.value.any { it.name == "Nook$tag" } }
        // Bob asks to join Ann's private Nook, which must raise a notification on Ann's phone
        // whose "android.text" extra names Bob and the room.
        bobSocket.emitRequestRoomJoin(vm.roomsList.value.first { it.name == "Nook$tag" }.id)
        val manager = app.getSystemService(NotificationManager::class.java)!!
        waitFor("the join request notice") {
            shadowOf(manager).allNotifications.any { it.extras.getCharSequence("android.text")?.toString() == "Bob requested to join Nook$tag" }
        }

        val attic = bobRoom("Attic$tag", isPrivate = true)
        vm.joinRoomById(attic.id)
        // Joining a private room by id must fail with the "Ask to join" message and leave no room
        // open.
        waitFor("the private room's answer") { vm.errorMessage.value == "Attic$tag is private. Ask to join." && vm.currentRoom.value == null }
        vm.requestJoinRoom(attic)
        waitFor("Bob asked") { asked.any { it.roomId == attic.id && it.fromId == ann.id } }
        waitFor("pending in my list") { listed(attic.id)?.myJoinStatus == "pending" }
        // The requestId comes from the event recorded on Bob's socket; the first refusal uses the
        // first request.
        bobDecides(attic.id, asked.first { it.roomId == attic.id }.requestId!!, "reject")
        waitFor("the refusal notice") { vm.errorMessage.value == "Your request to join Attic$tag was declined" }
        vm.requestJoinRoom(attic)
        // A second request must reach Bob, making two recorded for the attic.
        waitFor("Bob asked again") { asked.count { it.roomId == attic.id } == 2 }
        // The approval answers the latest request, which last() picks.
        bobDecides(attic.id, asked.last { it.roomId == attic.id }.requestId!!, "approve")
        waitFor("the approval") { vm.errorMessage.value == "Approved to join Attic$tag" && listed(attic.id)?.isMember == true }

        val garden = bobRoom("Garden$tag", isPrivate = false)
        vm.joinRoomById(garden.id)
        waitFor("the room joined") { vm.roomMembers.value.any { it.id == ann.id } }
        vm.closeRoomChat()
        vm.forgetRoom(garden)
        // After Ann leaves, Bob's view of the garden must be back to one member, Bob.
        waitFor("out of the room") { runBlocking { bobApi.fetchRooms("mine") }.first { it.id == garden.id }.memberCount == 1 }
        waitFor("the list refreshed") { listed(garden.id)?.isMember == false }
    }

    /** Jobs 56, 57 and 58: roles, kicking, call-invite settings, icon, hiding and deleting, as the owner. */
    @Test fun theOwnerManagesMembersAndAdministersTheRoom() {
        // Recording starts before the kick, so the roomKicked event is not missed.
        val kicked = record(bobSocket.roomKicked)
        vm.createRoomAndInvite("Hall$tag", "", "", false, false, listOf(bob.yahooId))
        waitFor("the new room") { vm.roomsList.value.any { it.name == "Hall$tag" } }
        val hall = vm.roomsList.value.first { it.name == "Hall$tag" }
        vm.openRoom(hall)
        waitFor("Bob in the member list") { vm.roomMembers.value.any { it.id == bob.id } }
        assertTrue(vm.roomMembers.value.first { it.id == ann.id }.isOwner)
        vm.setRoomMemberRole(bob.id, "admin")
        waitFor("Bob as admin") { vm.roomMembers.value.firstOrNull { it.id == bob.id }?.role == "admin" }
        vm.kickRoomMember(bob.id)
        // The kicked event's first value is the room id; Bob must also be gone from Ann's member
        // list.
        waitFor("Bob kicked") { kicked.any { it.first == hall.id } && vm.roomMembers.value.none { it.id == bob.id } }

        vm.loadRoomCallInvitePrefs(hall.id)
        // A new room's call-invite settings are expected as (true, false) before they are changed.
        waitFor("the call settings") { vm.currentRoomCallPrefs.value == RoomCallInvitePrefs(true, false) }
        vm.updateRoomCallInvitePrefs(hall.id, false, true)
        // The saved value must come back and roomCallPrefsBusy must clear before the error is
        // checked.
        waitFor("the saved call settings") { vm.currentRoomCallPrefs.value == RoomCallInvitePrefs(false, true) && !vm.roomCallPrefsBusy.value }
        assertEquals(null, vm.roomCallPrefsError.value)

        val icon = Random.nextBytes(2_000)
        vm.uploadRoomIcon(icon, "icon.png", "image/png")
        // The new icon URL must match in both the open room and the room's entry in the list.
        waitFor("the new icon") { vm.currentRoom.value?.iconUrl != null && listed(hall.id)?.iconUrl == vm.currentRoom.value?.iconUrl }
        // The icon is fetched with a plain OkHttp client, and absolute() turns a relative URL into
        // a full one, so the served bytes can be compared with the upload.
        val served = OkHttpClient().newCall(Request.Builder().url(absolute(vm.currentRoom.value!!.iconUrl!!)).build()).execute().use { it.body!!.bytes() }
        assertArrayEquals(icon, served)

        vm.hideCurrentRoom(true)
        waitFor("hidden") { vm.currentRoom.value?.isHidden == true && listed(hall.id)?.isHidden == true }
        vm.deleteCurrentRoom()
        waitFor("the room gone") { vm.currentRoom.value == null && listed(hall.id) == null }
        // Deleting the open room closes it and leaves this message in errorMessage.
        assertEquals("This room was deleted", vm.errorMessage.value)
    }

    /** Job 55: typing label, reply, reaction, delete for everyone, a sticker and forwarding to a contact. */
    @Test fun roomChatShowsTypingRepliesReactionsAndDeletions() {
        // Both recorders start before the room is opened, so Bob's copies of the reply, sticker
        // and deletion are all kept.
        val inbox = record(bobSocket.roomMessageReceived)
        val deleted = record(bobSocket.roomMessageDeleted)
        val garden = bobRoom("Garden$tag", isPrivate = false)
        vm.openRoom(garden)
        waitFor("the room joined") { vm.roomMembers.value.any { it.id == ann.id } }
        bobSocket.emitRoomTyping(garden.id, true)
        // The label is matched exactly, including the single ellipsis character.
        waitFor("the typing label") { vm.roomTypingLabel.value == "Bob is typing…" }
        bobSocket.emitSendRoomMessage(garden.id, "question?")
        waitFor("Bob's message") { vm.roomMessages.value.any { it.body == "question?" } }
        val question = vm.roomMessages.value.first { it.body == "question?" }

        vm.setRoomReply(question)
        vm.sendRoomMessage("answer")
        // Bob's copy must carry replyToId equal to the question's id.
        waitFor("Bob's copy of the reply") { inbox.any { it.body == "answer" && it.replyToId == question.id } }
        vm.reactToRoomMessage(question, "👍")
        waitFor("the reaction") { vm.roomMessages.value.first { it.id == question.id }.reactions.any { it.emoji == "👍" && ann.id in it.userIds } }
        // The reply is taken only once it has an id above 0, so the delete uses the server's id.
        waitFor("the confirmed reply") { vm.roomMessages.value.any { it.body == "answer" && it.id > 0 } }
        val answer = vm.roomMessages.value.first { it.body == "answer" && it.id > 0 }
        vm.deleteRoomMessage(answer, "everyone")
        waitFor("the tombstone") { vm.roomMessages.value.first { it.id == answer.id }.isDeleted }
        // In the deletion event, second is the message id and third is the scope.
        waitFor("Bob's tombstone") { deleted.any { it.second == answer.id && it.third == "everyone" } }

        vm.sendRoomSticker("/uploads/wave.webp")
        waitFor("Bob's sticker") { inbox.any { it.type == "sticker" && it.body.contains("wave.webp") } }
        // Recording Bob's direct messages starts only here, so just the forwarded copy can satisfy
        // the wait.
        val dms = record(bobSocket.messageReceived)
        vm.beginRoomForward(question)
        vm.forwardRoomTo(ContactBuddy(bob.id, bob.yahooId, bob.displayName))
        waitFor("the forwarded copy") { dms.any { it.fromId == ann.id } && vm.errorMessage.value == "Forwarded to Bob" }
        // roomForwardMsg must be cleared once the forward is done.
        assertEquals(null, vm.roomForwardMsg.value)
    }

    /** Bob answers a join request from his other client: the app has no approve/reject screen. */
    private fun bobDecides(roomId: Int, requestId: Int, decision: String) {
        // The URL is built from the yoyo.baseUrl system property, for example
        // <base>/api/rooms/7/join-requests/12/approve.
        val url = System.getProperty("yoyo.baseUrl") + "/api/rooms/$roomId/join-requests/$requestId/$decision"
        // Bob's token is read from the session stored on his OtherPhone at registration.
        val post = Request.Builder().url(url).header("Authorization", "Bearer ${SessionStore(bobPhone).accessToken}")
            .post(ByteArray(0).toRequestBody()).build()
        OkHttpClient().newCall(post).execute().use { assertTrue(it.isSuccessful) }
    }

    /**
     * Relative URLs get the base URL prefixed, so /uploads/a.png becomes <base>/uploads/a.png;
     * URLs starting with "http" are kept as they are.
     */
    private fun absolute(url: String) = if (url.startsWith("http")) url else System.getProperty("yoyo.baseUrl") + url

    private fun bobRoom(name: String, isPrivate: Boolean): RoomSummary =
        runBlocking { bobApi.createRoom(name, "", "General", isPrivate) }

    /**
     * This returns null when the room is not in the list vm holds right now.
     */
    private fun listed(roomId: Int): RoomSummary? = vm.roomsList.value.firstOrNull { it.id == roomId }

    /** Every value [flow] gives from now on. */
    private fun <T> record(flow: Flow<T>): List<T> {
        // Collection runs in watchers, so the returned list fills as the flow emits, until signOff
        // cancels the scope.
        val seen = CopyOnWriteArrayList<T>()
        watchers.launch { flow.collect { seen += it } }
        return seen
    }

}
