package com.vallaria.messenger.nativeapp

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.vallaria.messenger.nativeapp.data.ApiClient
import com.vallaria.messenger.nativeapp.data.CallKind
import com.vallaria.messenger.nativeapp.data.SessionStore
import com.vallaria.messenger.nativeapp.data.StoryMusicSelection
import com.vallaria.messenger.nativeapp.data.StorySound
import com.vallaria.messenger.nativeapp.data.YoyoUser
import com.vallaria.messenger.nativeapp.data.createStoryText
import com.vallaria.messenger.nativeapp.data.postAuth
import com.vallaria.messenger.nativeapp.socket.SocketService
import com.vallaria.messenger.nativeapp.webrtc.WebRTCManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Calls and stories through AppViewModel, with the second user on a phone of its own. */
@RunWith(RobolectricTestRunner::class)
class CallsAndStoriesTest {
    private val app = ApplicationProvider.getApplicationContext<YoyoApp>()
    private val vm by lazy { StandInServer.server; AppViewModel(app) }

    /** The second phone: its own preference files, API client, socket and WebRTC engine. */
    private class OtherPhone(base: Context) : ContextWrapper(base) {
        override fun getApplicationContext(): Context = this
        override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
            super.getSharedPreferences("other-$name", mode)
    }

    private val phone = OtherPhone(app)
    private val bobApi = ApiClient(SessionStore(phone))
    private val bobSocket = SocketService()
    private val bobRtc = WebRTCManager(phone)
    private val bobScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    @After fun tearDown() {
        bobRtc.hangup()
        bobSocket.disconnect()
        app.socket.disconnect()
    }

    @Test fun acceptedCallConnectsAndEndingOnEitherSideLogsIt() {
        val (alice, bob) = aliceAndBob()
        bobSocket.onIce = { _, candidate -> bobScope.launch { bobRtc.handleRemoteIce(candidate) } }
        bobSocket.onOffer = { from, offer ->
            bobScope.launch { bobSocket.emitAnswer(from, bobRtc.handleOffer(offer)) }
        }
        bobSocket.onCallEnded = { bobRtc.hangup() }

        callBobAndAnswer(alice, bob)
        waitUntil("connected") { vm.activeCall.value?.answered == true && vm.callStatus.value == "Connected" }
        vm.endCall()
        waitUntil("call ended by Alice") { vm.activeCall.value == null && bobRtc.connectionState.value == "closed" }

        callBobAndAnswer(alice, bob)
        waitUntil("answered") { vm.activeCall.value?.answered == true }
        bobSocket.emitCallEnd(alice.id)
        waitUntil("call ended by Bob") { vm.activeCall.value == null }

        waitUntil("two call-log entries") { vm.callLogItems.value.count { it.peer.id == bob.id } == 2 }
        val log = vm.callLogItems.value.filter { it.peer.id == bob.id }
        assertTrue(log.all { it.mine && it.meta.outcome == "answered" && !it.meta.isVideo })
    }

    @Test fun declinedCallEndsDeclined() {
        val (alice, bob) = aliceAndBob()
        vm.startOutgoing(vm.contactListItems.value.first { it.buddy.id == bob.id }.buddy, CallKind.AUDIO)
        waitUntil("ringing at Bob") { bobSocket.incomingCall.value?.fromId == alice.id }
        bobSocket.emitCallReject(alice.id)

        waitUntil("declined") { vm.activeCall.value == null && vm.callStatus.value == "Declined" }
        waitUntil("call-log entry") { vm.callLogItems.value.any { it.peer.id == bob.id } }
        assertEquals("declined", vm.callLogItems.value.first { it.peer.id == bob.id }.meta.outcome)
    }

    @Test fun storyOfAContactIsInTheFeedAndViewingItReachesTheServer() = runBlocking<Unit> {
        val (alice, bob) = aliceAndBob()
        val story = bobApi.createStoryText("Hello from Bob", "#224466", "contacts", emptyList(), null)

        vm.loadStories()
        waitUntil("Bob's story in the feed") {
            vm.stories.value.any { feed -> feed.user.id == bob.id && feed.stories.any { it.id == story.id } }
        }
        val feed = vm.stories.value.first { it.user.id == bob.id }
        assertTrue(feed.hasUnviewed)
        assertEquals("Hello from Bob", feed.stories.single().body)

        vm.markStoryViewed(story.id)
        waitUntil("viewed") { vm.stories.value.first { it.user.id == bob.id }.stories.single().viewed }
        assertEquals(listOf(alice.id), bobApi.fetchStoryViewers(story.id).map { it.user.id })
    }

    @Test fun uploadedStorySoundIsInTheLibrary() {
        signInAlice()
        var picked: StoryMusicSelection? = null
        vm.uploadAndSelectStoryMusic(ByteArray(4096) { it.toByte() }, "night-drive.mp3", "audio/mpeg", onResult = { picked = it })
        waitUntil("uploaded") { picked != null }
        assertNull(vm.errorMessage.value)

        var sounds: List<StorySound>? = null
        vm.loadStorySounds("recent") { sounds = it }
        waitUntil("sounds listed") { sounds != null }
        val sound = sounds!!.first { it.id == picked!!.soundId }
        assertEquals("night-drive", sound.title)
        assertEquals(picked!!.musicUrl, sound.url)
    }

    /** Alice places an audio call to Bob, and Bob answers it on his phone. */
    private fun callBobAndAnswer(alice: YoyoUser, bob: YoyoUser) {
        vm.startOutgoing(vm.contactListItems.value.first { it.buddy.id == bob.id }.buddy, CallKind.AUDIO)
        waitUntil("ringing at Bob") { bobSocket.incomingCall.value?.fromId == alice.id }
        bobSocket.clearIncomingCall()
        bobRtc.prepareLocalMedia(false)
        bobRtc.peerId = alice.id
        bobRtc.createPeerConnection { bobSocket.emitIce(alice.id, it) }
        bobSocket.emitCallAccept(alice.id)
    }

    /** Alice signs up through the view model; Bob signs up on the other phone and adds her. */
    private fun aliceAndBob(): Pair<YoyoUser, YoyoUser> {
        val alice = signInAlice()
        val bob = runBlocking {
            bobApi.postAuth("/api/auth/register", JSONObject().put("yahooId", uniqueId("bob")).put("password", "secret-1"), persist = true).user
        }
        bobSocket.connect(bobApi.session.accessToken!!, bob.id)
        waitUntil("Bob signed in") { bobSocket.authenticated.value }
        bobSocket.emitAddContact(alice.yahooId)
        waitUntil("Bob in Alice's contacts") { vm.contactListItems.value.any { it.buddy.id == bob.id } }
        return alice to bob
    }

    private fun signInAlice(): YoyoUser {
        vm.register(uniqueId("alice"), "secret-1", "Alice")
        waitUntil("Alice signed in") { vm.authenticated.value }
        return vm.user.value!!
    }

    private fun uniqueId(name: String) = "$name${System.nanoTime() % 1_000_000_000}"

    /** Runs the main looper, where the view model and the sockets post their work, until [done]. */
    private fun waitUntil(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > deadline) fail("Timed out waiting: $what")
            Thread.sleep(10)
        }
    }
}
