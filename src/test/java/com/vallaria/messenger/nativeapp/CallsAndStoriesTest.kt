/*
 * Tests calls and stories through AppViewModel as Alice, while Bob is driven by hand on a second
 * phone. The tests wire Bob's SocketService to his WebRTCManager through socket callbacks that
 * launch work on bobScope. Each test begins with aliceAndBob or signInAlice. These register Alice
 * through the view model and register Bob through bobApi. They then connect Bob's socket and have
 * him add Alice, so he appears in her contact list. The view model, the sockets and bobScope post
 * their work to the Robolectric main looper, so waitUntil idles that looper between polls.
 * tearDown hangs up Bob's engine and disconnects both sockets.
 */
package com.vallaria.messenger.nativeapp

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.vallaria.messenger.nativeapp.data.ApiClient
import com.vallaria.messenger.nativeapp.data.CallKind
import com.vallaria.messenger.nativeapp.data.ChatMessage
import com.vallaria.messenger.nativeapp.data.SessionStore
import com.vallaria.messenger.nativeapp.data.StoryMediaDraft
import com.vallaria.messenger.nativeapp.data.StoryMusicSelection
import com.vallaria.messenger.nativeapp.data.StorySound
import com.vallaria.messenger.nativeapp.data.StoryViewerInfo
import com.vallaria.messenger.nativeapp.data.YoyoUser
import com.vallaria.messenger.nativeapp.data.createStoryText
import com.vallaria.messenger.nativeapp.data.postAuth
import com.vallaria.messenger.nativeapp.socket.SocketService
import com.vallaria.messenger.nativeapp.ui.CreateImageStoryAction
import com.vallaria.messenger.nativeapp.ui.CreateVideoStoryAction
import com.vallaria.messenger.nativeapp.ui.publishStories
import com.vallaria.messenger.nativeapp.webrtc.WebRTCManager
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/** Calls and stories through AppViewModel, with the second user on a phone of its own. */
@RunWith(RobolectricTestRunner::class)
class CallsAndStoriesTest {
    private val app = ApplicationProvider.getApplicationContext<YoyoApp>()
    /**
     * The view model is lazy and reads StandInServer.server first, so the object is initialised
     * before AppViewModel is built on first use in a test.
     */
    private val vm by lazy { StandInServer.server; AppViewModel(app) }

    /** The second phone: its own preference files, API client, socket and WebRTC engine. */
    private val phone = OtherPhone(app)
    /**
     * A SessionStore on the other phone keeps Bob's tokens apart from Alice's, and bobApi.session
     * later supplies his access token.
     */
    private val bobApi = ApiClient(SessionStore(phone))
    private val bobSocket = SocketService()
    private val bobRtc = WebRTCManager(phone)
    /**
     * Main.immediate puts Bob's launched work on the main looper, which waitUntil advances.
     * Without those idles, his answers and ICE candidates would never be handled.
     */
    private val bobScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    @After fun tearDown() {
        // Bob's engine is closed before the sockets, so hanging up does not depend on a socket
        // that is already gone.
        bobRtc.hangup()
        bobSocket.disconnect()
        app.socket.disconnect()
    }

    @Test fun acceptedCallConnectsAndEndingOnEitherSideLogsIt() {
        val (alice, bob) = aliceAndBob()
        // Alice's ICE candidates are fed into Bob's engine. Her offer is answered by sending back
        // whatever handleOffer returns.
        bobSocket.onIce = { _, candidate -> bobScope.launch { bobRtc.handleRemoteIce(candidate) } }
        bobSocket.onOffer = { from, offer ->
            bobScope.launch { bobSocket.emitAnswer(from, bobRtc.handleOffer(offer)) }
        }
        // Hanging up on the call-end event is what moves Bob's connectionState to "closed", which
        // the first wait below needs.
        bobSocket.onCallEnded = { bobRtc.hangup() }

        callBobAndAnswer(alice, bob)
        waitUntil("connected") { vm.activeCall.value?.answered == true && vm.callStatus.value == "Connected" }
        vm.endCall()
        waitUntil("call ended by Alice") { vm.activeCall.value == null && bobRtc.connectionState.value == "closed" }

        // The second call is ended from Bob's side through emitCallEnd, so both directions of
        // hang-up are covered.
        callBobAndAnswer(alice, bob)
        waitUntil("answered") { vm.activeCall.value?.answered == true }
        bobSocket.emitCallEnd(alice.id)
        waitUntil("call ended by Bob") { vm.activeCall.value == null }

        waitUntil("two call-log entries") { vm.callLogItems.value.count { it.peer.id == bob.id } == 2 }
        val log = vm.callLogItems.value.filter { it.peer.id == bob.id }
        // Alice placed both calls, so each entry must be hers, answered and audio-only.
        assertTrue(log.all { it.mine && it.meta.outcome == "answered" && !it.meta.isVideo })
        vm.clearCallLog()
        waitUntil("log cleared") { vm.callLogItems.value.isEmpty() }
    }

    @Test fun declinedCallEndsDeclined() {
        val (alice, bob) = aliceAndBob()
        // The buddy is taken from Alice's contact list, which aliceAndBob has already waited to
        // contain Bob.
        vm.startOutgoing(vm.contactListItems.value.first { it.buddy.id == bob.id }.buddy, CallKind.AUDIO)
        waitUntil("ringing at Bob") { bobSocket.incomingCall.value?.fromId == alice.id }
        bobSocket.emitCallReject(alice.id)

        // Rejection must clear the active call and leave "Declined" as the status.
        waitUntil("declined") { vm.activeCall.value == null && vm.callStatus.value == "Declined" }
        waitUntil("call-log entry") { vm.callLogItems.value.any { it.peer.id == bob.id } }
        assertEquals("declined", vm.callLogItems.value.first { it.peer.id == bob.id }.meta.outcome)
    }

    @Test fun storyOfAContactIsInTheFeedAndViewingItReachesTheServer() = runBlocking<Unit> {
        val (alice, bob) = aliceAndBob()
        // Bob posts a text story with privacy "contacts" and an empty audience list, and Alice is
        // his contact.
        val story = bobApi.createStoryText("Hello from Bob", "#224466", "contacts", emptyList(), null)

        vm.loadStories()
        waitUntil("Bob's story in the feed") {
            vm.stories.value.any { feed -> feed.user.id == bob.id && feed.stories.any { it.id == story.id } }
        }
        val feed = vm.stories.value.first { it.user.id == bob.id }
        // The feed reports the story as unviewed until markStoryViewed runs.
        assertTrue(feed.hasUnviewed)
        assertEquals("Hello from Bob", feed.stories.single().body)

        vm.markStoryViewed(story.id)
        waitUntil("viewed") { vm.stories.value.first { it.user.id == bob.id }.stories.single().viewed }
        // Bob's own view of the viewers must list exactly Alice, which shows that the view reached
        // the server.
        assertEquals(listOf(alice.id), bobApi.fetchStoryViewers(story.id).map { it.user.id })
    }

    @Test fun uploadedStorySoundIsInTheLibrary() {
        signInAlice()
        var picked: StoryMusicSelection? = null
        // The 4096 bytes are 0 to 255 repeated. The callback sets picked, and that is the only
        // signal that the upload finished.
        vm.uploadAndSelectStoryMusic(ByteArray(4096) { it.toByte() }, "night-drive.mp3", "audio/mpeg", onResult = { picked = it })
        waitUntil("uploaded") { picked != null }
        assertNull(vm.errorMessage.value)

        var sounds: List<StorySound>? = null
        vm.loadStorySounds("recent") { sounds = it }
        waitUntil("sounds listed") { sounds != null }
        val sound = sounds!!.first { it.id == picked!!.soundId }
        // The title is the file name without its extension: "night-drive.mp3" gives "night-drive".
        assertEquals("night-drive", sound.title)
        assertEquals(picked!!.musicUrl, sound.url)
    }

    /** Job 63: Bob calls Alice, who answers in the app and the call connects; his next call she declines. */
    @Test fun anIncomingCallIsAnsweredOrDeclinedInTheApp() {
        // Here the roles are reversed: Bob calls, and he creates the offer once Alice accepts.
        val (alice, bob) = aliceAndBob()
        var rejected = false
        var ended = false
        bobSocket.onIce = { _, candidate -> bobScope.launch { bobRtc.handleRemoteIce(candidate) } }
        bobSocket.onAnswer = { _, answer -> bobScope.launch { bobRtc.handleAnswer(answer) } }
        bobSocket.onCallAccepted = { bobScope.launch { bobSocket.emitOffer(alice.id, bobRtc.createOffer()) } }
        bobSocket.onCallRejected = { rejected = true }
        bobSocket.onCallEnded = { ended = true }
        // Bob prepares audio-only media, sets Alice as peer and builds his peer connection before
        // ringing. That way it already exists when the accept triggers createOffer.
        bobRtc.prepareLocalMedia(false)
        bobRtc.peerId = alice.id
        bobRtc.createPeerConnection { bobSocket.emitIce(alice.id, it) }
        bobSocket.emitCallRequest(alice.id, CallKind.AUDIO)

        waitUntil("ringing in the app") { vm.showIncoming.value && vm.incomingCall.value?.fromId == bob.id }
        vm.acceptIncoming()
        waitUntil("connected") { vm.callStatus.value == "Connected" && bobRtc.connectionState.value == "connected" }
        // Alice answered, so the active call must not be marked outgoing.
        assertEquals(false, vm.activeCall.value?.isOutgoing)
        vm.endCall()
        // ended is set only by Bob's onCallEnded callback, so this shows that Alice's hang-up
        // reached him.
        waitUntil("ended on both sides") { vm.activeCall.value == null && ended }

        bobSocket.emitCallRequest(alice.id, CallKind.VIDEO)
        waitUntil("ringing again") { vm.showIncoming.value && vm.incomingCall.value?.callType == CallKind.VIDEO }
        vm.declineIncoming()
        waitUntil("Bob told") { rejected }
        assertTrue(!vm.showIncoming.value && vm.activeCall.value == null)
        waitUntil("both calls logged") { vm.callLogItems.value.count { it.peer.id == bob.id } == 2 }
        // One call was answered and one declined, so the log must hold both outcomes.
        assertEquals(setOf("answered", "declined"), vm.callLogItems.value.map { it.meta.outcome }.toSet())
    }

    /**
     * Jobs 64 and 65: in a call Alice mutes and goes to the speaker; Bob's wish for video she
     * declines, hers he accepts, and the call goes on as video, whose camera she turns off and switches.
     */
    @Test fun aCallIsControlledAndUpgradedToVideo() {
        val cameras = app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Two cameras are registered, "0" facing front and "1" facing back, so the camera switch
        // below has a back camera to move to.
        listOf("0" to CameraCharacteristics.LENS_FACING_FRONT, "1" to CameraCharacteristics.LENS_FACING_BACK).forEach { (id, facing) ->
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
            shadowOf(cameras).addCamera(id, characteristics)
        }
        val (alice, bob) = aliceAndBob()
        var declined = false
        // The first offer comes with the audio call and the second with the video upgrade, so the
        // upgrade wait below needs exactly 2.
        var offers = 0
        bobSocket.onIce = { _, candidate -> bobScope.launch { bobRtc.handleRemoteIce(candidate) } }
        bobSocket.onOffer = { from, offer ->
            offers++
            bobScope.launch { bobSocket.emitAnswer(from, bobRtc.handleOffer(offer)) }
        }
        // Bob's flag is set on any emission, so one declined request is enough to pass the wait.
        bobScope.launch { bobSocket.videoUpgradeDeclined.collect { declined = true } }
        callBobAndAnswer(alice, bob)
        waitUntil("connected") { vm.callStatus.value == "Connected" }

        vm.toggleMute()
        vm.toggleSpeaker()
        // Mute and speaker both start off, so a single toggle of each must turn them on.
        assertTrue(vm.muted.value && vm.speakerOn.value)
        @Suppress("DEPRECATION")
        assertTrue((app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).isSpeakerphoneOn)

        val callId = vm.activeCall.value!!.callId!!
        // Bob asks for video under the current call's id, naming himself as sender and Alice as
        // receiver.
        bobSocket.emitCallVideoUpgradeRequest(callId, bob.id, alice.id)
        waitUntil("Bob's request shown") { vm.videoUpgradeIncoming.value?.fromUserId == bob.id }
        vm.declineVideoUpgrade()
        waitUntil("Bob told") { declined }

        vm.requestVideoUpgrade()
        waitUntil("waiting for Bob") { vm.videoUpgradeWaiting.value }
        bobSocket.emitCallVideoUpgradeAccept(callId)
        // The upgrade is complete when the call kind is VIDEO, local video exists and Bob has
        // answered the renegotiation offer.
        waitUntil("a video call") { vm.activeCall.value?.kind == CallKind.VIDEO && vm.localVideo.value != null && offers == 2 }
        assertTrue(!vm.videoUpgradeWaiting.value && vm.webrtc.videoEnabled.value)
        waitUntil("Bob gets Alice's video") { bobRtc.remoteVideo.value != null }

        // Video was on after the upgrade, so this toggle turns it off. The switch should then
        // leave the front camera.
        vm.webrtc.toggleVideoEnabled()
        vm.webrtc.switchCamera()
        waitUntil("the back camera") { !vm.webrtc.isFrontCamera.value }
        assertTrue(!vm.webrtc.videoEnabled.value)
        vm.endCall()
        // Ending the call must also reset mute and speaker.
        assertTrue(vm.activeCall.value == null && !vm.muted.value && !vm.speakerOn.value)
    }

    /**
     * Job 66: Alice adds Carol to her call with Bob and Carol is invited; Bob then adds Alice to his
     * call with Carol, and she declines, then accepts, the invite.
     */
    @Test fun peopleAreAddedToACallAndAnInviteIsDeclinedOrAccepted() {
        val (alice, bob) = aliceAndBob()
        // Carol is registered through Bob's ApiClient with persist = false, and only her token and
        // user are used.
        val carol = runBlocking {
            bobApi.postAuth("/api/auth/register", JSONObject().put("yahooId", uniqueId("carol")).put("password", "secret-1"), persist = false)
        }
        val carolSocket = SocketService()
        // Carol's socket is disconnected in finally, even when a wait times out.
        try {
            carolSocket.connect(carol.accessToken, carol.user.id)
            waitUntil("Carol signed in") { carolSocket.authenticated.value }
            callBobAndAnswer(alice, bob)
            waitUntil("answered") { vm.activeCall.value?.answered == true }
            vm.openAddParticipant()
            assertTrue(vm.showAddParticipant.value)
            vm.addParticipants(listOf(carol.user.id))
            // The invite names the host as "Alice", the display name given in signInAlice.
            waitUntil("Carol invited") { carolSocket.groupInvite.value?.hostName == "Alice" }
            // Adding participants closes the add-participant screen.
            assertTrue(!vm.showAddParticipant.value)
            vm.endCall()

            var carolAnswered = false
            // Bob's accept callback is replaced to record that Carol answered.
            bobSocket.onCallAccepted = { carolAnswered = true }
            bobSocket.emitCallRequest(carol.user.id, CallKind.AUDIO)
            waitUntil("ringing at Carol") { carolSocket.incomingCall.value?.fromId == bob.id }
            carolSocket.emitCallAccept(bob.id)
            waitUntil("Carol answered") { carolAnswered }
            bobSocket.emitCallAddParticipant(listOf(alice.id), CallKind.AUDIO)
            waitUntil("Alice invited") { vm.socket.groupInvite.value?.hostId == bob.id }
            // The group's call id is kept so the second invite can be checked against the same
            // group call.
            val group = vm.socket.groupInvite.value!!.callId
            vm.declineGroupInvite()
            // Declining clears the invite at once, with no wait needed.
            assertNull(vm.socket.groupInvite.value)
            bobSocket.emitCallAddParticipant(listOf(alice.id), CallKind.AUDIO)
            waitUntil("Alice invited again") { vm.socket.groupInvite.value?.callId == group }
            vm.acceptGroupInvite()
            assertNull(vm.socket.groupInvite.value)
            val store = StandInServer.server.store
            // The group call's participants are read from the server's store under a lock on the
            // store. The !! fails the test if the group is gone.
            waitUntil("Alice in the group call") { synchronized(store) { alice.id in store.groupCalls[group]!!.participants } }
        } finally {
            carolSocket.disconnect()
        }
    }

    /** Jobs 69 and 70: text stories for some people only, then a photo and a video reviewed and published in turn. */
    @Test fun storiesPostedFromTheAppReachTheirAudience() = runBlocking<Unit> {
        val (alice, bob) = aliceAndBob()
        // One text story is shown only to Bob and one hidden from him. Bob should therefore see
        // the first and not the second.
        vm.createTextStory("Only Bob", privacy = "show_to", audienceIds = listOf(bob.id), selection = null)
        vm.createTextStory("All but Bob", privacy = "hide_from", audienceIds = listOf(bob.id), selection = null)
        var music: StoryMusicSelection? = null
        vm.uploadAndSelectStoryMusic(ByteArray(2048) { it.toByte() }, "waves.mp3", "audio/mpeg", onResult = { music = it })
        waitUntil("music uploaded") { music != null }
        // The photo is 5000 bytes of it * 7 and the clip 9000 bytes of it * 3, written to the
        // cache so their file URIs can be read.
        val photo = File(app.cacheDir, "beach.jpg").apply { writeBytes(ByteArray(5000) { (it * 7).toByte() }) }
        val clip = File(app.cacheDir, "sea.mp4").apply { writeBytes(ByteArray(9000) { (it * 3).toByte() }) }
        val drafts = mutableStateOf(
            listOf(
                StoryMediaDraft("1", Uri.fromFile(photo).toString(), "image", "image/jpeg", "beach.jpg", caption = "At the beach", music = music),
                StoryMediaDraft("2", Uri.fromFile(clip).toString(), "video", "video/mp4", "sea.mp4", caption = "Waves", videoDurationMs = 12_000, trimEndMs = 12_000),
            ),
        )
        val reviewShown = mutableStateOf(true)
        val error = mutableStateOf<String?>(null)
        publishStories(
            app, CreateVideoStoryAction(vm), CreateImageStoryAction(vm), vm::loadStories, drafts, mutableStateOf("contacts"),
            mutableStateOf(emptyList()), reviewShown, mutableStateOf(null), mutableStateOf(null), error, mutableStateOf(true),
        )
        // publishStories has finished when it returns, so the error, review flag and drafts are
        // checked without waiting.
        assertTrue(error.value == null && !reviewShown.value && drafts.value.isEmpty())

        // Alice's feed must hold four stories: the two text stories, the photo and the video.
        waitUntil("four stories of Alice's") { vm.stories.value.firstOrNull { it.user.id == alice.id }?.stories?.size == 4 }
        val seen = bobApi.fetchStories().first { it.user.id == alice.id }.stories
        // Bob sees three, because "All but Bob" is hidden from him.
        assertEquals(setOf("Only Bob", "At the beach", "Waves"), seen.map { it.body }.toSet())
        val photoStory = seen.first { it.isImage }
        // The music title comes from "waves.mp3" without its extension.
        assertEquals("waves" to "image/jpeg", photoStory.musicTitle to photoStory.mediaMime)
        assertEquals(12_000L, seen.first { it.isVideo }.durationMs)
        val served = OkHttpClient().newCall(Request.Builder().url(photoStory.resolvedMediaUrl()!!).build()).execute().use { it.body!!.bytes() }
        // The served photo must match the file on disk byte for byte.
        assertArrayEquals(photo.readBytes(), served)
    }

    /** Jobs 73 and 74: Alice reacts to Bob's story, replies to him and reshares it to him. */
    @Test fun aContactsStoryTakesAReactionAReplyAndAReshare() = runBlocking<Unit> {
        val (alice, bob) = aliceAndBob()
        val story = bobApi.createStoryText("Sunset", "#aa5500", "contacts", emptyList(), null)
        val inbox = CopyOnWriteArrayList<ChatMessage>()
        // Bob's incoming chat messages are collected so the story reply can be found among them.
        bobScope.launch { bobSocket.messageReceived.collect { inbox += it } }
        vm.loadStories()
        waitUntil("Bob's story") { vm.stories.value.any { feed -> feed.stories.any { it.id == story.id } } }

        vm.reactToStory(story.id, "🔥")
        waitUntil("reacted") { vm.stories.value.flatMap { it.stories }.first { it.id == story.id }.myReaction == "🔥" }
        // The story reply is expected to reach Bob as a direct chat message from Alice.
        vm.replyStory(bob.id, "Lovely colours")
        waitUntil("Bob has the reply") { inbox.any { it.body == "Lovely colours" && it.fromId == alice.id } }
        vm.reshareStory(story.id, "show_to", listOf(bob.id))
        // Alice's reshare appears in her own feed with Bob as the original author.
        waitUntil("reshared") { vm.stories.value.any { feed -> feed.user.id == alice.id && feed.stories.any { it.resharedFrom?.id == bob.id } } }
        // Bob's viewer list must hold a single entry, Alice, carrying her reaction.
        assertEquals("🔥", bobApi.fetchStoryViewers(story.id).single().reaction)
    }

    /** Job 75: Alice's own story counts and lists who saw it and how they reacted; deleting it takes it away. */
    @Test fun myStoryListsItsViewersAndCanBeDeleted() = runBlocking<Unit> {
        val (alice, bob) = aliceAndBob()
        vm.createTextStory("Morning", privacy = "contacts", audienceIds = emptyList(), selection = null)
        waitUntil("posted") { vm.stories.value.any { it.user.id == alice.id } }
        val id = vm.stories.value.first { it.user.id == alice.id }.stories.single().id
        // Bob views and reacts through his own API, so the counts change only on the server.
        bobApi.markStoryViewed(id)
        bobApi.reactToStory(id, "❤️")

        // The feed is reloaded because the counts changed on the server.
        vm.loadStories()
        waitUntil("counted") { vm.stories.value.first { it.user.id == alice.id }.stories.single().let { it.viewerCount == 1 && it.reactionCount == 1 } }
        var viewers: List<StoryViewerInfo>? = null
        vm.loadStoryViewers(id) { viewers = it }
        waitUntil("viewers listed") { viewers != null }
        assertEquals(listOf(bob.id to "❤️"), viewers!!.map { it.user.id to it.reaction })
        vm.deleteStory(id)
        waitUntil("deleted") { vm.stories.value.none { it.user.id == alice.id } }
        // Deletion must also remove the story from Bob's feed.
        assertTrue(bobApi.fetchStories().none { feed -> feed.stories.any { it.id == id } })
    }

    /** Alice places an audio call to Bob, and Bob answers it on his phone. */
    private fun callBobAndAnswer(alice: YoyoUser, bob: YoyoUser) {
        vm.startOutgoing(vm.contactListItems.value.first { it.buddy.id == bob.id }.buddy, CallKind.AUDIO)
        waitUntil("ringing at Bob") { bobSocket.incomingCall.value?.fromId == alice.id }
        // The previous ring is cleared so the wait above does not pass on an old call when this
        // helper runs a second time.
        bobSocket.clearIncomingCall()
        // Bob's engine is ready before he accepts, so Alice's offer finds a peer connection to
        // answer from.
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
        // Bob was registered with persist = true, and his token is then read back from
        // bobApi.session.
        bobSocket.connect(bobApi.session.accessToken!!, bob.id)
        waitUntil("Bob signed in") { bobSocket.authenticated.value }
        // Bob adds Alice by her yahooId. The wait checks that he then appears in Alice's contact
        // list.
        bobSocket.emitAddContact(alice.yahooId)
        waitUntil("Bob in Alice's contacts") { vm.contactListItems.value.any { it.buddy.id == bob.id } }
        return alice to bob
    }

    private fun signInAlice(): YoyoUser {
        vm.register(uniqueId("alice"), "secret-1", "Alice")
        waitUntil("Alice signed in") { vm.authenticated.value }
        return vm.user.value!!
    }

    /**
     * The suffix is nanoTime modulo 1,000,000,000, for example "alice123456789", so every
     * registration in a run gets a fresh name.
     */
    private fun uniqueId(name: String) = "$name${System.nanoTime() % 1_000_000_000}"

    /** Runs the main looper, where the view model and the sockets post their work, until [done]. */
    private fun waitUntil(what: String, done: () -> Boolean) {
        // Each wait may take up to 20 seconds before the test fails with its description.
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            // Idling the main looper runs everything posted to it so far, including view-model
            // updates and Bob's launched work.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > deadline) fail("Timed out waiting: $what")
            // The 10 ms sleep gives network and socket threads time between polls.
            Thread.sleep(10)
        }
    }
}
