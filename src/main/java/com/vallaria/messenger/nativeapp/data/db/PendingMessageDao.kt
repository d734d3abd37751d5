/*
 * Reads and changes the pending_messages send queue. Every list read returns rows oldest first by
 * createdAt, which is the order they were queued. Direct-message rows are matched by scope 'dm'
 * and peerId, and room rows by scope 'room' and roomId. Single rows are addressed either by the
 * generated localId or by clientMessageId.
 */
package com.vallaria.messenger.nativeapp.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/** DAO для очереди отложенных (оффлайн) сообщений. */
@Dao
interface PendingMessageDao {

    /**
     * One-shot read of the whole queue across both scopes.
     */
    @Query("SELECT * FROM pending_messages ORDER BY createdAt ASC")
    suspend fun getAll(): List<PendingMessageEntity>

    @Query("SELECT * FROM pending_messages WHERE scope = 'dm' AND peerId = :peerId ORDER BY createdAt ASC")
    suspend fun getForPeer(peerId: Int): List<PendingMessageEntity>

    /**
     * Same query as getForPeer, but the Flow emits again each time Room sees pending_messages
     * change.
     */
    @Query("SELECT * FROM pending_messages WHERE scope = 'dm' AND peerId = :peerId ORDER BY createdAt ASC")
    fun observeForPeer(peerId: Int): Flow<List<PendingMessageEntity>>

    @Query("SELECT * FROM pending_messages WHERE scope = 'room' AND roomId = :roomId ORDER BY createdAt ASC")
    suspend fun getForRoom(roomId: Int): List<PendingMessageEntity>

    @Query("SELECT * FROM pending_messages ORDER BY createdAt ASC")
    fun observeAll(): Flow<List<PendingMessageEntity>>

    /**
     * clientMessageId has a unique index, so at most one row can match, and null comes back when
     * none does.
     */
    @Query("SELECT * FROM pending_messages WHERE clientMessageId = :clientMessageId LIMIT 1")
    suspend fun getByClientMessageId(clientMessageId: String): PendingMessageEntity?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(msg: PendingMessageEntity): Long

    @Query("UPDATE pending_messages SET status = :status WHERE localId = :id")
    suspend fun updateStatus(id: Long, status: String)

    /**
     * Setting a clientMessageId that another row already holds breaks the unique index, so the
     * update fails.
     */
    @Query("UPDATE pending_messages SET clientMessageId = :clientMessageId WHERE localId = :id")
    suspend fun updateClientMessageId(id: Long, clientMessageId: String)

    @Query("DELETE FROM pending_messages WHERE localId = :id")
    suspend fun delete(id: Long)

    @Query("DELETE FROM pending_messages WHERE clientMessageId = :clientMessageId")
    suspend fun deleteByClientMessageId(clientMessageId: String)

    /**
     * Room rows are never removed here, even when their peerId equals the argument, because of the
     * scope filter.
     */
    @Query("DELETE FROM pending_messages WHERE scope = 'dm' AND peerId = :peerId")
    suspend fun clearForPeer(peerId: Int)

    @Query("DELETE FROM pending_messages WHERE scope = 'room' AND roomId = :roomId")
    suspend fun clearForRoom(roomId: Int)

    @Query("DELETE FROM pending_messages")
    suspend fun deleteAll()
}
