package com.vallaria.messenger.nativeapp

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.os.Looper
import com.vallaria.messenger.nativeapp.data.ApiClient
import com.vallaria.messenger.nativeapp.data.ChatMessage
import com.vallaria.messenger.nativeapp.data.ContactBuddy
import com.vallaria.messenger.nativeapp.data.SessionStore
import com.vallaria.messenger.nativeapp.data.YoyoUser
import com.vallaria.messenger.nativeapp.data.postAuth
import com.vallaria.messenger.nativeapp.socket.SocketService
import java.io.ByteArrayInputStream
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Another phone in the same sandbox: its own preference files ([tag]-name), so its own session and device key. */
internal class OtherPhone(base: Context, private val tag: String = "other") : ContextWrapper(base) {
    override fun getApplicationContext(): Context = this
    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
        super.getSharedPreferences("$tag-$name", mode)
}

/** Bytes handed to the app as a picked or shared file, noting whether they were first read on the main thread. */
internal class WatchedStream(bytes: ByteArray) : ByteArrayInputStream(bytes) {
    var readOnMain: Boolean? = null
    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (readOnMain == null) readOnMain = Looper.getMainLooper().isCurrentThread
        return super.read(b, off, len)
    }
}

/** Runs the main looper, where the view model and the sockets post their work, until [done]. */
internal fun waitFor(what: String, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/**
 * The jobs tests' people: the user of this phone (the app's own YoyoApp) and others, each on a
 * phone of their own (preference files, API client and socket of their own), all on the stand-in
 * server.
 */
internal class JobsPhones(private val app: YoyoApp) {
    class Other(val user: YoyoUser, val api: ApiClient, val socket: SocketService) {
        val buddy get() = ContactBuddy(user.id, user.yahooId, user.displayName)
    }

    private val watchers = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    private val others = mutableListOf<Other>()

    init {
        StandInServer.server
    }

    fun uniqueId(name: String) = "$name${System.nanoTime() % 1_000_000_000}"

    /** Registers [name] on a phone of its own and signs its socket in. */
    fun other(name: String): Other {
        val api = ApiClient(SessionStore(OtherPhone(app, "phone${others.size}")))
        val auth = runBlocking {
            api.postAuth(
                "/api/auth/register",
                JSONObject().put("yahooId", uniqueId(name)).put("password", PASSWORD).put("displayName", name),
                persist = true,
            )
        }
        val socket = SocketService()
        socket.connect(auth.accessToken, auth.user.id)
        waitFor("$name signed in") { socket.authenticated.value }
        return Other(auth.user, api, socket).also { others += it }
    }

    /** Signs [vm] up as a new user and waits for its socket. */
    fun signIn(vm: AppViewModel, name: String = "Ann"): YoyoUser {
        vm.register(uniqueId(name.lowercase()), PASSWORD, name)
        waitFor("$name signed in") { vm.authenticated.value && vm.user.value != null }
        return vm.user.value!!
    }

    /** [other] adds the user of [vm], which makes each a contact of the other. */
    fun befriend(vm: AppViewModel, other: Other): ContactBuddy {
        other.socket.emitAddContact(vm.user.value!!.yahooId)
        waitFor("${other.user.displayName} in the chat list") { vm.contactListItems.value.any { it.buddy.id == other.user.id } }
        return vm.contactListItems.value.first { it.buddy.id == other.user.id }.buddy
    }

    /** Every value [flow] gives from now on. */
    fun <T> record(flow: Flow<T>): List<T> {
        val seen = CopyOnWriteArrayList<T>()
        watchers.launch { flow.collect { seen += it } }
        return seen
    }

    fun inbox(other: Other): List<ChatMessage> = record(other.socket.messageReceived)

    fun close() {
        watchers.cancel()
        others.forEach { it.socket.disconnect() }
        app.socket.disconnect()
    }

    companion object {
        const val PASSWORD = "secret-1"
    }
}
