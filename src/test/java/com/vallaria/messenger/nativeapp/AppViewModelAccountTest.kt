package com.vallaria.messenger.nativeapp

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.vallaria.messenger.nativeapp.data.SessionStore
import com.vallaria.messenger.nativeapp.data.UserSettings
import com.vallaria.messenger.nativeapp.data.postAuth
import com.vallaria.messenger.nativeapp.socket.SocketService
import java.util.UUID
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** AppViewModel's session, contacts and settings against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AppViewModelAccountTest {
    private val app = ApplicationProvider.getApplicationContext<YoyoApp>()
    /**
     * Every ViewModelStore handed out is kept here so tearDown can clear it.
     */
    private val stores = mutableListOf<ViewModelStore>()
    /**
     * Sockets opened for the other users are kept here so they can be disconnected after each
     * test.
     */
    private val otherSockets = mutableListOf<SocketService>()

    @Before fun startServer() {
        StandInServer.server
    }

    @After fun tearDown() {
        // Clearing the stores ends every ViewModel a test created, including the extra ones from
        // loadProfile's test.
        stores.forEach { it.clear() }
        otherSockets.forEach { it.disconnect() }
        app.socket.disconnect()
    }

    /** Built the way MainActivity's viewModels() builds it. */
    private fun newViewModel(): AppViewModel {
        val store = ViewModelStore().also { stores += it }
        // The same factory type the activity uses, keyed to the application.
        return ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[AppViewModel::class.java]
    }

    @Test fun loginSignsInAndPersistsTheSessionWrongPasswordShowsTheServersError() {
        val id = register("gina")
        val vm = newViewModel()

        vm.login(id, "not-hers")
        // The text is the server's own error message, so a change on the server side breaks this
        // check.
        assertEquals("Wrong Yahoo ID or password", vm.errorMessage.await { it != null })
        assertFalse(vm.isLoggedIn.value)
        assertNull(vm.user.value)

        vm.login(id, PASSWORD)
        // The same ViewModel signs in after a failed attempt, which shows the failure left nothing
        // behind that blocks a retry.
        vm.isLoggedIn.await { it }
        val user = vm.user.await { it != null }!!
        assertEquals(id, user.yahooId)
        // A new SessionStore reads what was persisted, not the ViewModel's copy.
        val stored = SessionStore(app)
        assertEquals(user, stored.loadUser())
        assertEquals(true, stored.hasSession())
    }

    @Test fun logoutClearsTheSessionAndTheLocalData() {
        val me = register("hank")
        val friend = register("ivy")
        val vm = signedIn(me)
        vm.addContact(friend, "Friends", "")
        vm.contactListItems.await { items -> items.any { it.buddy.yahooId == friend } }

        vm.logout()
        vm.isLoggedIn.await { !it }
        assertNull(vm.user.value)
        assertFalse(SessionStore(app).hasSession())
        assertNull(SessionStore(app).loadUser())
        vm.contactListItems.await { it.isEmpty() }
        // Also checks the local database's contact table, not just the flow.
        assertEquals(emptyList<Int>(), runBlocking { app.db.contactDao().listIds() })
    }

    @Test fun contactListPutsPinnedContactsFirstThenFollowsTheComparators() {
        val me = register("olga")
        val amy = register("amy")
        val bob = register("bob")
        val zed = register("zed")
        val vm = signedIn(me)

        // Amy adds me from her own phone; I add Zed and Bob, then pin Zed.
        otherUserAdds(amy, me)
        // Amy's add reaches this user over the socket, so the test waits until she shows up in the
        // list.
        vm.contactListItems.await { items -> items.any { it.buddy.yahooId == amy } }
        for (id in listOf(zed, bob)) {
            vm.addContact(id, "Friends", "")
            vm.addContactSuccess.await { it }
            // Resets addContactSuccess. Without it, the next await would return at once on the
            // stale true.
            vm.clearAddContactState()
        }
        // Waits for all three contacts before pinning, so the expected order is complete.
        val zedBuddy = vm.contactListItems.await { items -> items.size == 3 }.first { it.buddy.yahooId == zed }.buddy
        vm.togglePinContact(zedBuddy)

        val order = vm.contactListItems.await { items -> items.firstOrNull()?.buddy?.pinned == true }
        // Zed moves to the front because he is pinned. The rest keep the list's comparator order,
        // which here puts Amy before Bob.
        assertEquals(listOf(zed, amy, bob), order.map { it.buddy.yahooId })
    }

    @Test fun privacySettingsReachTheServerAndLoadProfileReadsThemBack() {
        val me = register("jade")
        val vm = signedIn(me)

        vm.savePrivacySettings(false, true, false, "contacts")
        vm.privacySettings.await { it?.photoVisibility == "contacts" }
        // Reads the settings straight from the server with an authenticated request, apart from
        // the ViewModel.
        val onServer = runBlocking { app.api.requestJson("GET", "/api/settings", null, true) }.getJSONObject("settings")
        assertEquals(false, onServer.getBoolean("showLastSeen"))
        assertEquals(false, onServer.getBoolean("showReadReceipts"))
        assertEquals("contacts", onServer.getString("photoVisibility"))

        // A second ViewModel starts with no settings in memory, so its value must come from the
        // server.
        val reopened = newViewModel()
        reopened.loadProfile()
        val read = reopened.privacySettings.await { it != null }
        assertEquals(UserSettings(showLastSeen = false, showReadReceipts = false, photoVisibility = "contacts"), read)
        assertEquals(me, reopened.user.value?.yahooId)
    }

    private fun signedIn(yahooId: String): AppViewModel {
        val vm = newViewModel()
        vm.login(yahooId, PASSWORD)
        vm.isLoggedIn.await { it }
        // Login alone is not enough, because socket calls such as addContact need the socket to be
        // authenticated first.
        vm.authenticated.await { it }
        return vm
    }

    /** [yahooId] signs in on a socket of its own and adds [contactYahooId]. */
    private fun otherUserAdds(yahooId: String, contactYahooId: String) {
        // persist = false, so this login does not replace the app's own saved session.
        val auth = runBlocking { app.api.postAuth("/api/auth/login", credentials(yahooId), persist = false) }
        val socket = SocketService().also { otherSockets += it }
        socket.connect(auth.accessToken, auth.user.id)
        socket.authenticated.await { it }
        // The contact is added only after the socket is authenticated.
        socket.emitAddContact(contactYahooId)
    }

    /** Registers a fresh user on the stand-in server (which lives for the whole JVM). */
    private fun register(name: String): String {
        val yahooId = "$name-" + UUID.randomUUID().toString().take(8)
        runBlocking { app.api.postAuth("/api/auth/register", credentials(yahooId), persist = false) }
        return yahooId
    }

    private fun credentials(yahooId: String) = JSONObject().put("yahooId", yahooId).put("password", PASSWORD)

    /** Runs the main looper until [done] holds for the flow's value, for at most 15 s. */
    private fun <T> StateFlow<T>.await(done: (T) -> Boolean): T {
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            // Idling the main looper runs the work that has been posted to it. The sleep gives
            // background threads time to post more work before the next check.
            shadowOf(Looper.getMainLooper()).idle()
            val v = value
            if (done(v)) return v
            // The error reports the last value seen, to help when a test times out.
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting; last value: $v")
            Thread.sleep(20)
        }
    }

    private companion object {
        const val PASSWORD = "secret-1"
    }
}
