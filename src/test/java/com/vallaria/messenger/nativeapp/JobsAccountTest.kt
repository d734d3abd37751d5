/*
 * Drives the account and settings operations of AppViewModel end to end and checks where each
 * result lands: the record kept in StandInServer.server.store, the SessionStore on the device, or
 * what a second user's SocketService receives. signIn registers a fresh user through the view
 * model before every test. The tests themselves follow one pattern: call a view-model method, wait
 * for its banner or state value, then read the server record while holding the store's lock. The
 * second user has his own SessionStore (built on OtherPhone), ApiClient and SocketService, but
 * exists only after bobAsContact runs, so any test using bob must call it first. signOff
 * disconnects both sockets and clears both session stores so the next test starts signed out.
 */
package com.vallaria.messenger.nativeapp

import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.vallaria.messenger.nativeapp.data.ApiClient
import com.vallaria.messenger.nativeapp.data.CallKind
import com.vallaria.messenger.nativeapp.data.ContactBuddy
import com.vallaria.messenger.nativeapp.data.SessionStore
import com.vallaria.messenger.nativeapp.data.YoyoUser
import com.vallaria.messenger.nativeapp.data.postAuth
import com.vallaria.messenger.nativeapp.socket.SocketService
import com.vallaria.messenger.nativeapp.ui.theme.AppThemeMode
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs of the account (jobs.md B) and the settings (H) through AppViewModel, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class JobsAccountTest {
    /**
     * The generic cast requires the test application to be YoyoApp; every view model and
     * SessionStore in this class is built on this one context.
     */
    private val app = ApplicationProvider.getApplicationContext<YoyoApp>()
    /**
     * A getter, so each use reads StandInServer.server.store afresh; the same object also serves
     * as the lock for every synchronized read below.
     */
    private val server get() = StandInServer.server.store
    private lateinit var vm: AppViewModel
    private lateinit var me: YoyoUser
    /**
     * Appended to the registered ids so this test's accounts are unlikely to clash with another
     * test's on the shared server; for example, tag 482913 gives the ids nora482913 and bob482913.
     */
    private val tag = Random.nextInt(100_000, 999_999)

    /** Bob: a second user on a phone of its own (preference files, API client, socket). */
    private val bobApi by lazy { ApiClient(SessionStore(OtherPhone(app))) }
    /**
     * Created eagerly but connected only in bobAsContact; signOff disconnects it whether or not it
     * was ever connected.
     */
    private val bobSocket = SocketService()
    /**
     * Set only by bobAsContact; reading bob.id in a test that skipped that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var bob: YoyoUser

    @Before fun signIn() {
        // The value is discarded; the line exists only for the effect of first touching
        // StandInServer.server, before any view model is built.
        StandInServer.server
        // FileProvider keeps the roots of the first test's files dir for the whole sandbox; this test's dir is another.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
        vm = AppViewModel(app)
        vm.register("nora$tag", PASSWORD, "Nora")
        // Registration completes asynchronously, so me can only be read once authenticated turns
        // true.
        waitFor("Nora signed in") { vm.authenticated.value }
        // A snapshot taken at sign-in and never refreshed; tests use it for the id, and read
        // current profile values from vm.user.value instead.
        me = vm.user.value!!
    }

    /**
     * Both SessionStores are cleared, the app's and OtherPhone's, so neither user's tokens carry
     * over into the next test.
     */
    @After fun signOff() {
        vm.socket.disconnect()
        bobSocket.disconnect()
        SessionStore(app).clear()
        SessionStore(OtherPhone(app)).clear()
    }

    /** Bob signs up on his phone; Nora adds him. */
    private fun bobAsContact(): ContactBuddy {
        // Registers bob directly through the API rather than through a view model; persist = true
        // writes his tokens into bobApi.session, which the next line reads.
        bob = runBlocking {
            bobApi.postAuth("/api/auth/register", JSONObject().put("yahooId", "bob$tag").put("password", PASSWORD), persist = true).user
        }
        // The !! relies on the persisted registration above having stored an access token.
        bobSocket.connect(bobApi.session.accessToken!!, bob.id)
        // Nora adds bob to the "Friends" group with an empty display name.
        vm.addContact(bob.yahooId, "Friends", "")
        // Socket sign-in and list refresh complete independently, so the wait covers both; the
        // return below would throw if bob were still missing.
        waitFor("Bob signed in and in Nora's list") {
            bobSocket.authenticated.value && vm.contactListItems.value.any { it.buddy.id == bob.id }
        }
        // Returns the buddy as Nora's list shows it, with the fields the server sent rather than
        // those of bob's own user record.
        return vm.contactListItems.value.first { it.buddy.id == bob.id }.buddy
    }

    @Test fun displayNameAndPhotoReachTheServerAndTheSession() {
        // The surrounding spaces are trimmed before saving; the server is expected to hold "Nora
        // B".
        vm.updateDisplayName("  Nora B ")
        waitFor("the name banner") { vm.profileBanner.value == "Display name updated" }
        assertEquals("Nora B", synchronized(server) { server.users.getValue(me.id).displayName })

        val photo = Random.nextBytes(2048)
        vm.uploadAvatar(photo, "me.png", "image/png")
        waitFor("the photo banner") { vm.profileBanner.value == "Profile photo updated" }
        // After the upload the user carries an avatar URL; both !! fail the test if either the
        // user or the URL is missing.
        val url = vm.user.value!!.resolvedAvatarUrl()!!
        // Fetched with a bare OkHttpClient that sends no session headers, then compared byte for
        // byte with the 2048 random bytes uploaded.
        assertArrayEquals(photo, OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() })
        // The updated user was also written to the device's SessionStore, so it would survive a
        // restart.
        assertEquals(vm.user.value, SessionStore(app).loadUser())
        assertEquals("Nora B", vm.user.value!!.displayName)
    }

    @Test fun theEmailIsVerifiedByItsCodeAndPhoneAndPasswordChange() {
        // The spaces around the address are trimmed, as the banner and the saved email show.
        vm.requestEmailOtp(" nora@example.test ")
        waitFor("the code sent") { vm.profileBanner.value == "We sent a code to nora@example.test" }
        // Takes the code the server generated for this user and submits it, in place of reading it
        // from an email; the !! requires the request above to have set it.
        vm.verifyEmailOtp(synchronized(server) { server.users.getValue(me.id).pendingOtp!! })
        waitFor("verified") { vm.profileBanner.value == "Email verified" }
        assertEquals("nora@example.test" to true, vm.user.value!!.email to vm.user.value!!.emailVerified)

        vm.changePhone("+1 555 0100")
        waitFor("the phone") { vm.profileBanner.value == "Phone number updated" }
        assertEquals("+1 555 0100", synchronized(server) { server.users.getValue(me.id).phone })
        vm.changePassword(PASSWORD, "secret-2")
        waitFor("the password") { vm.profileBanner.value == "Password changed" }
        // Logs in as Nora with the new password over bob's client; persist = false keeps Nora's
        // tokens out of bob's SessionStore.
        runBlocking { bobApi.postAuth("/api/auth/login", JSONObject().put("yahooId", me.yahooId).put("password", "secret-2"), persist = false) }
    }

    @Test fun feedbackReachesTheServer() {
        vm.submitFeedback("bug", "Crash", "It closed when I sent a photo")
        // This confirmation arrives through errorMessage, not profileBanner.
        waitFor("the thanks") { vm.errorMessage.value == "Thanks for your feedback" }
        // optInt and optString return 0 and "" for missing keys, so a feedback entry without those
        // fields simply fails to match.
        assertTrue(synchronized(server) { server.feedback.any { it.optInt("userId") == me.id && it.optString("subject") == "Crash" } })
    }

    @Test fun deletingTheAccountEndsItHereAndThere() {
        vm.deleteAccountAndData()
        // Deletion ends in sign-out, so the wait is on isLoggedIn rather than on a banner.
        waitFor("signed out") { !vm.isLoggedIn.value }
        assertFalse(synchronized(server) { server.users.containsKey(me.id) })
        assertFalse(SessionStore(app).hasSession())
    }

    @Test fun availabilityStatusShowsToContacts() {
        bobAsContact()
        // Makes bob's socket fetch his contact list; seeing Nora there shows that her adding him
        // is visible on his side too.
        bobSocket.requestContacts()
        waitFor("Nora in Bob's list") { bobSocket.contactGroups.value.values.flatten().any { it.id == me.id } }

        // The new status travels to bob over the sockets; the wait passes only when both the
        // status and the message match.
        vm.saveAvailabilityStatus("busy", "At lunch")
        waitFor("Bob sees Nora busy") {
            bobSocket.contactGroups.value.values.flatten().any { it.id == me.id && it.status == "busy" && it.statusMessage == "At lunch" }
        }
        assertEquals("busy" to "At lunch", vm.user.value!!.status to vm.user.value!!.statusMessage)
    }

    @Test fun aMessageSentWhileOfflineIsFetchedOnReconnect() {
        bobAsContact()
        // With Nora offline, bob's message can only be stored on the server, which the next wait
        // confirms.
        vm.socket.disconnect()
        bobSocket.emitSendMessage(me.id, "while you were away")
        waitFor("the message on the server") { synchronized(server) { server.dmsBetween(me.id, bob.id) }.isNotEmpty() }

        // Reconnecting must fetch what arrived while away and store it in the local messageDao.
        vm.refreshConnection()
        waitFor("the message here") { runBlocking { vm.messageDao.getForPeer(bob.id) }.any { it.body == "while you were away" } }
    }

    @Test fun notificationSettingsReachTheServerAndPickTheMessageSound() {
        // The first argument is the one that ends up as notifyCalls, according to the checks
        // below; the third becomes notificationSound.
        vm.saveNotificationSettings(false, true, "silent")
        waitFor("saved") { vm.profileBanner.value == "Notification settings saved" }
        // Rebuilds the settings from their text form so the assertions below run on a private copy
        // outside the lock.
        val onServer = synchronized(server) { JSONObject(server.users.getValue(me.id).settings.toString()) }
        assertEquals(false, onServer.getBoolean("notifyCalls"))
        assertEquals("silent", onServer.getString("notificationSound"))
        assertEquals(false, vm.privacySettings.value!!.notifyCalls)
        val channels = app.getSystemService(android.app.NotificationManager::class.java)!!
        // The !! requires a channel with this id to exist once the "silent" sound is chosen, and
        // that channel must carry no sound.
        assertNull(channels.getNotificationChannel("yoyo_messages_silent_v1")!!.sound)
    }

    @Test fun blockedContactsAreListedAndUnblocked() {
        bobAsContact()
        // Blocked earlier (blocking itself is the chat list's job), so the list shown is the one loaded.
        runBlocking { vm.api.setContactBlocked(bob.id, true) }
        vm.loadBlockedContacts()
        waitFor("Bob in the blocked list") { vm.blockedContacts.value.any { it.id == bob.id } }

        // Passes the entry as the blocked list holds it; afterwards the list must be empty and the
        // server must no longer record the block.
        vm.unblockContact(vm.blockedContacts.value.first { it.id == bob.id })
        waitFor("the empty list") { vm.blockedContacts.value.isEmpty() }
        assertFalse(synchronized(server) { server.blocked(me.id, bob.id) })
    }

    @Test fun aBrowserIsLinkedByItsCodeRenamedAndDisconnected() {
        // The web app asks for a link session and shows its QR ({sid, code}); the phone scans it.
        val qr = runBlocking { vm.api.requestJson("POST", "/api/devices/link-sessions", JSONObject().put("platform", "web"), false) }
        vm.approveLinkedDevice(qr.getString("sid"), qr.getString("code"), "Work laptop")
        waitFor("the browser listed") { vm.linkedDevices.value.any { it.displayName == "Work laptop" } }
        val laptop = vm.linkedDevices.value.first { it.displayName == "Work laptop" }
        assertEquals("web", laptop.platform)

        vm.renameLinkedDevice(laptop.id, "Desk")
        waitFor("renamed") { vm.linkedDevices.value.any { it.id == laptop.id && it.displayName == "Desk" } }
        vm.revokeLinkedDevice(laptop.id)
        // Also waits for devicesBusy to clear, so the revoke has finished before the list is
        // checked.
        waitFor("disconnected") { vm.linkedDevices.value.none { it.id == laptop.id } && !vm.devicesBusy.value }
        // At least one other device remains listed after the laptop is revoked.
        assertTrue(vm.linkedDevices.value.isNotEmpty())
    }

    @Test fun chatsAreExportedArchivedAndCleared() {
        val bobBuddy = bobAsContact()
        bobSocket.emitSendMessage(me.id, "hello Nora")
        waitFor("the message stored") { runBlocking { vm.messageDao.getForPeer(bob.id) }.any { it.body == "hello Nora" } }

        vm.exportAllChats()
        // Both conditions are required, because the URI and the notice are set separately.
        waitFor("exported") { vm.exportedChatUri.value != null && vm.chatSettingsNotice.value == "Chats exported" }
        val name = android.net.Uri.parse(vm.exportedChatUri.value).lastPathSegment!!
        // Only the file name is taken from the URI; the file is read directly from the external
        // files dir under "YOYO Exports".
        val export = JSONObject(File(app.getExternalFilesDir(null), "YOYO Exports/$name").readText())
        // Index 0 is bob's chat, since his is the only chat with messages.
        val chat = export.getJSONArray("chats").getJSONObject(0)
        assertEquals(bob.id, chat.getInt("peerId"))
        assertEquals("hello Nora", chat.getJSONArray("messages").getJSONObject(0).getString("body"))

        vm.archiveAllChats()
        waitFor("archived") { vm.contactListItems.value.first { it.buddy.id == bob.id }.buddy.archived == true }

        vm.clearAllChats()
        waitFor("cleared") { vm.chatSettingsNotice.value == "All chats cleared" }
        assertEquals(emptyList<Any>(), runBlocking { vm.messageDao.getForPeer(bob.id) })
        assertTrue(synchronized(server) { server.dmsBetween(me.id, bob.id) }.isEmpty())
        // Clearing removes messages but not contacts; single() also requires bob to be the only
        // contact.
        assertEquals(bobBuddy.id, vm.contactListItems.value.single().buddy.id)
    }

    @Test fun encryptionKeysAreVerifiedAndTheSelfTestPasses() {
        vm.verifyEncryptionKeys()
        waitFor("verified") { vm.errorMessage.value == "Encryption keys verified for this device" }
        // Switches the server to encrypted outbound traffic for this test only; the finally block
        // switches it back even if an assertion fails.
        synchronized(server) { server.e2eeOutbound = true }
        try {
            // Clears the verification message first, so the wait below can only be satisfied by
            // the self-test's result.
            vm.clearError()
            vm.runSelfTest()
            waitFor("self-test") { vm.errorMessage.value != null }
            assertEquals("Encryption self-test passed", vm.errorMessage.value)
        } finally {
            synchronized(server) { server.e2eeOutbound = false }
        }
    }

    @Test fun aReceivedPhotoIsSavedToTheGalleryWhenAutoSaveIsOn() {
        bobAsContact()
        // Auto-save must be on before the photo arrives, or nothing would be inserted into the
        // gallery.
        vm.setAutoSaveMedia(true)
        val photo = Random.nextBytes(4096)
        val uploaded = runBlocking { bobApi.uploadChatFile(photo, "beach.jpg", "image/jpeg") }
        // The image message body is JSON carrying the uploaded URL, the name and the mime type,
        // sent with the type "image".
        bobSocket.emitSendMessage(me.id, JSONObject().put("url", uploaded.url).put("name", "beach.jpg").put("mime", "image/jpeg").toString(), "image")

        waitFor("the gallery item") {
            // Robolectric's shadow resolver records every insert, so the gallery save shows up as
            // an insert into the images URI.
            shadowOf(app.contentResolver).insertStatements.any { it.uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI }
        }
        val values = shadowOf(app.contentResolver).insertStatements.first { it.uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI }.contentValues
        assertEquals("beach.jpg", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        // Only the presence of a relative path is checked, not its value.
        assertNotNull(values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
    }

    /** Runs the main looper, where the view model and the sockets post their work, until [done]. */
    /** A notification's tap (jobs 6, 7): the chat opens once the socket is signed in; a call's shows the call as incoming. */
    @Test fun notificationTapsOpenTheChatAndShowTheCall() {
        bobAsContact()
        // Opening from a notification passes only the peer id; both other arguments are null.
        vm.openFromNotification(bob.id, null, null)
        waitFor("the chat open") { vm.openChat.value?.id == bob.id }
        // The fourth argument true yields a VIDEO call, as the assertion shows; the call is
        // presented at once, so no wait is needed.
        vm.presentIncomingCallFromNotification(bob.id, "Bob", true, bob.yahooId)
        assertEquals(listOf(bob.id, "Bob", CallKind.VIDEO), vm.incomingCall.value!!.let { listOf(it.fromId, it.fromName, it.callType) })
    }

    /** The app lock (jobs 3, 79) waits for its timeout after an unlock; the lock and the theme (job 83) stay for the next start. */
    @Test fun theAppLockFollowsItsTimeoutAndTheThemeIsKept() {
        // A freshly registered user starts with the app lock off.
        assertFalse(vm.needsAppLock())
        vm.setAppLockEnabled(true)
        vm.setAppLockTimeoutMinutes(5)
        vm.markAppUnlockedNow()
        // The unlock happened within the five-minute timeout, so no lock is needed yet.
        assertFalse(vm.needsAppLock())
        vm.setAppLockTimeoutMinutes(0)
        // A timeout of 0 makes the lock due immediately after the earlier unlock.
        assertTrue(vm.needsAppLock())
        vm.setThemeMode(AppThemeMode.LIGHT)
        // A second view model reads the stored settings, which shows that the lock flag, the
        // timeout and the theme were persisted.
        val next = AppViewModel(app)
        assertEquals(listOf(true, 0, AppThemeMode.LIGHT), listOf(next.isAppLockEnabled(), next.appLockTimeoutMinutes(), next.themeMode.value))
    }


    private companion object {
        /**
         * Used both for registration and as the old password in changePassword.
         */
        const val PASSWORD = "secret-1"
    }
}
