/*
 * Exercises the Room DAOs on an in-memory AppDatabase that is built fresh for each test instance
 * and closed after each test. Main-thread queries are allowed so that the DAO calls can run inside
 * runBlocking on the test's thread.
 */
package com.vallaria.messenger.nativeapp.data.db

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java)
        .allowMainThreadQueries().build()

    @After fun close() = db.close()

    /**
     * Rows go in out of id order. getForPeer must return the two text messages first to later and
     * leave out the call row, while latestMessagePerPeer picks the call row, id 3, as the peer's
     * newest.
     */
    @Test fun messagesAreReadBackByPeerWithCallsOnlyInTheCallLog() = runBlocking {
        val dao = db.messageDao()
        db.contactDao().upsertMeta(ContactEntity(id = 7, yahooId = "bob", displayName = "Bob"))
        dao.upsert(MessageEntity(id = 2, peerId = 7, fromId = 1, toId = 7, body = "later", type = "text", createdAt = "2026-01-02T00:00:00Z"))
        dao.upsert(MessageEntity(id = 1, peerId = 7, fromId = 7, toId = 1, body = "first", type = "text", createdAt = "2026-01-01T00:00:00Z"))
        dao.upsert(MessageEntity(id = 3, peerId = 7, fromId = 1, toId = 7, body = "{}", type = "call", createdAt = "2026-01-03T00:00:00Z"))
        dao.updateDeliveryStatus(2, "read")

        assertEquals(listOf("first", "later"), dao.getForPeer(7).map { it.body })
        assertEquals("read", dao.getById(2)?.deliveryStatus)
        assertEquals(listOf(3), dao.latestMessagePerPeer().map { it.id })
    }

    /**
     * As strings, 9:05 PM sorts after 10:30 PM. So the expected order, 8 then 7, shows that
     * observeAll orders by the sequence argument (9 above 5) and not by the display text.
     */
    @Test fun contactsComeNewestFirstByTheirSequenceNotTheTimestampText() = runBlocking {
        val contacts = db.contactDao()
        contacts.upsertMeta(ContactEntity(id = 7, yahooId = "bob", displayName = "Bob"))
        contacts.upsertMeta(ContactEntity(id = 8, yahooId = "cy", displayName = "Cy"))
        contacts.updateLastMessage(7, "earlier", "9:05 PM", 5)
        contacts.updateLastMessage(8, "newer", "10:30 PM", 9)

        assertEquals(listOf(8, 7), contacts.observeAll().first().map { it.id })
    }

    /**
     * getAll must still list old before new after room 1's activity time is moved past room 2's.
     * Room messages inserted as 11 then 10 come back with body a before b.
     */
    @Test fun roomsAndRoomMessagesAreReadBackByTheirQueries() = runBlocking {
        val rooms = db.roomCacheDao()
        rooms.upsertAll(listOf(RoomCacheEntity(id = 1, name = "old", lastAt = "2026-01-01"), RoomCacheEntity(id = 2, name = "new", lastAt = "2026-01-02")))
        rooms.updateActivity(1, "hello", "2026-01-03")
        rooms.setUnread(1, 4)
        db.roomMessageDao().upsertAll(listOf(RoomMessageEntity(id = 11, roomId = 1, fromId = 5, body = "b"), RoomMessageEntity(id = 10, roomId = 1, fromId = 5, body = "a")))

        assertEquals(listOf("old", "new"), rooms.getAll().map { it.name })
        assertEquals(4, rooms.getById(1)?.unreadCount)
        assertEquals("hello", rooms.getById(1)?.lastPreview)
        assertEquals(listOf("a", "b"), db.roomMessageDao().getForRoom(1).map { it.body })
    }
}
