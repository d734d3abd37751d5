package com.vallaria.messenger.nativeapp

import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.vallaria.messenger.nativeapp.data.ApiClient
import com.vallaria.messenger.nativeapp.data.E2eeManager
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
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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
    private val watchers = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    private val tag = Random.nextInt(100_000, 999_999)
    private lateinit var vm: AppViewModel
    private lateinit var ann: YoyoUser
    private lateinit var bob: YoyoUser
    private val bobPhone by lazy { OtherPhone(app) }
    private val bobApi by lazy { ApiClient(SessionStore(bobPhone)) }
    private val bobSocket = SocketService()

    /** Bob's phone: the same app with preference files of its own. */
    private class OtherPhone(base: Context) : ContextWrapper(base) {
        override fun getApplicationContext(): Context = this
        override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
            super.getSharedPreferences("other-$name", mode)
    }

    @Before fun signInBoth() = runBlocking {
        StandInServer.server
        val bobAuth = bobApi.postAuth(
            "/api/auth/register", JSONObject().put("yahooId", "bob$tag").put("password", "secret-1").put("displayName", "Bob"), persist = true,
        )
        bob = bobAuth.user
        bobSocket.connect(bobAuth.accessToken, bob.id)
        vm = AppViewModel(app)
        vm.register("ann$tag", "secret-1", "Ann")
        waitFor("both sockets signed in") { vm.authenticated.value && bobSocket.authenticated.value && vm.user.value != null }
        ann = vm.user.value!!
        bobSocket.emitSubscribeMemberRooms()
    }

    @After fun signOff() {
        watchers.cancel()
        vm.socket.disconnect()
        bobSocket.disconnect()
    }

    /** Job 52: My rooms, Discover, search and the unread count that makes the tab's badge. */
    @Test fun browseMyRoomsDiscoverSearchAndUnread() {
        val garden = bobRoom("Garden$tag", isPrivate = false)
        val vault = bobRoom("Vault$tag", isPrivate = true)

        vm.loadPublicRooms()
        waitFor("the directory") { listed(garden.id) != null }
        assertEquals(null, listed(vault.id))
        vm.searchRooms("vault$tag")
        waitFor("the search") { vm.roomsList.value.map { it.id } == emptyList<Int>() || listed(garden.id) == null }
        vm.searchRooms("garden$tag")
        waitFor("the search hit") { vm.roomsList.value.map { it.id } == listOf(garden.id) }

        vm.openRoom(listed(garden.id)!!)
        waitFor("the room joined") { vm.roomMembers.value.any { it.id == ann.id } }
        vm.closeRoomChat()
        vm.loadMyRooms()
        waitFor("my rooms") { listed(garden.id)?.isMember == true }
        bobSocket.emitSendRoomMessage(garden.id, "one")
        bobSocket.emitSendRoomMessage(garden.id, "two")
        waitFor("two unread") { listed(garden.id)?.unreadCount == 2 }
        vm.openRoom(listed(garden.id)!!)
        waitFor("read on opening") { listed(garden.id)?.unreadCount == 0 && vm.roomMessages.value.count { it.id > 0 } == 2 }
    }

    private fun bobRoom(name: String, isPrivate: Boolean): RoomSummary =
        runBlocking { bobApi.createRoom(name, "", "General", isPrivate) }

    private fun listed(roomId: Int): RoomSummary? = vm.roomsList.value.firstOrNull { it.id == roomId }

    /** Every value [flow] gives from now on. */
    private fun <T> record(flow: Flow<T>): List<T> {
        val seen = CopyOnWriteArrayList<T>()
        watchers.launch { flow.collect { seen += it } }
        return seen
    }

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
