package com.vallaria.messenger.nativeapp.push

import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.vallaria.messenger.nativeapp.StandInServer
import com.vallaria.messenger.nativeapp.YoyoApp
import com.vallaria.messenger.nativeapp.data.YoyoUser
import com.vallaria.messenger.nativeapp.data.db.ContactEntity
import com.vallaria.messenger.nativeapp.data.postAuth
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Firebase's part (delivery and token) is played by the test: it hands the service what Firebase would. */
@RunWith(RobolectricTestRunner::class)
class YoyoMessagingServiceTest {
    private val app = ApplicationProvider.getApplicationContext<YoyoApp>()
    /**
     * create() runs the service's onCreate before the test calls any of its callbacks in
     * Firebase's place.
     */
    private val service = Robolectric.buildService(YoyoMessagingService::class.java).create().get()
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    /**
     * The shadow records posted notifications, which the tests look up by tag and id.
     */
    private val notifications = shadowOf(manager)

    @Test fun messageFromAContactIsStoredCountedAndOpensItsChat() = runBlocking<Unit> {
        // The first account is persisted, so the app's session belongs to it. The second account
        // is only registered to get a peer id, and it is stored as a contact so the push has a row
        // to update.
        signIn("pia", persist = true)
        val bob = signIn("quinn", persist = false)
        app.db.contactDao().upsertMeta(ContactEntity(id = bob.id, yahooId = "quinn", displayName = "Quinn"))

        service.onMessageReceived(push("type" to "message", "peerId" to "${bob.id}", "messageId" to "9001", "msgType" to "text", "body" to "hi Pia", "fromName" to "Quinn"))
        // Tag and id are derived from the peer: for peer id 5 the test expects tag yoyo-msg-5 and
        // id 10005.
        val shown = awaitNotification("yoyo-msg-${bob.id}", 10_000 + bob.id)

        val stored = app.db.messageDao().getById(9001)!!
        assertEquals(listOf(bob.id, "hi Pia", "delivered"), listOf(stored.peerId, stored.body, stored.deliveryStatus))
        val contact = app.db.contactDao().getById(bob.id)!!
        // One push leaves the contact's preview at the message body and its unread count at 1.
        assertEquals("hi Pia" to 1, contact.lastPreview to contact.unreadCount)
        assertNotNull(manager.getNotificationChannel(shown.channelId))
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals("com.vallaria.messenger.nativeapp.MainActivity", tap.component?.className)
        assertEquals(bob.id to 9001, tap.getIntExtra("open_chat_peer_id", -1) to tap.getIntExtra("open_chat_message_id", -1))
    }

    @Test fun callPostsTheIncomingCallNotification() {
        service.onMessageReceived(push("type" to "call", "callerId" to "42", "fromName" to "Rosa", "fromYahooId" to "rosa", "callType" to "video"))

        // The notification is read straight away, without polling, so this test expects the call
        // notification to be posted within onMessageReceived itself.
        val shown = notifications.getNotification("yoyo-call-42", 42)
        assertNotNull(manager.getNotificationChannel(shown.channelId))
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals("com.vallaria.messenger.nativeapp.INCOMING_CALL", tap.action)
        assertEquals(42, tap.getIntExtra("call_peer_id", -1))
        assertEquals("Rosa" to "rosa", tap.getStringExtra("call_from_name") to tap.getStringExtra("call_from_yahoo_id"))
        assertTrue(tap.getBooleanExtra("call_is_video", false))
    }

    @Test fun newTokenIsRegisteredWithTheServer() = runBlocking<Unit> {
        val me = signIn("sam", persist = true)

        service.onNewToken("fcm-token-sam")
        val store = StandInServer.server.store
        withTimeout(TIMEOUT) {
            // The store is read while holding its own lock. The loop polls every 20 ms until the
            // token is filed under android, and withTimeout fails the test after ten seconds.
            while (synchronized(store) { store.users.getValue(me.id).fcmTokens["fcm-token-sam"] } != "android") delay(20)
        }
    }

    private suspend fun signIn(yahooId: String, persist: Boolean): YoyoUser {
        StandInServer.server
        return app.api.postAuth("/api/auth/register", JSONObject().put("yahooId", yahooId).put("password", "secret-1"), persist).user
    }

    /** A data message as Firebase hands it to the service. */
    private fun push(vararg data: Pair<String, String>) =
        RemoteMessage.Builder("yoyo@fcm.googleapis.com").setData(mapOf(*data)).build()

    /** The service stores and shows messages on its own coroutine; this waits for the notification. */
    private suspend fun awaitNotification(tag: String, id: Int): Notification = withTimeout(TIMEOUT) {
        var shown: Notification? = null
        while (shown == null) {
            delay(20)
            shown = notifications.getNotification(tag, id)
        }
        shown
    }

    private companion object {
        const val TIMEOUT = 10_000L
    }
}
