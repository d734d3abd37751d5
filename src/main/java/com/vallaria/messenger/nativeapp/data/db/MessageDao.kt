/*
 * Declares the Room queries over the message_cache table, which holds direct messages keyed by
 * peerId. Chat screens read non-call rows in time order, and call rows are read separately for the
 * call log.
 */
package com.vallaria.messenger.nativeapp.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    /**
     * Room returns -1 when the insert is ignored because the row already exists.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIgnore(message: MessageEntity): Long

    /**
     * REPLACE overwrites every column of an existing row, including reactionsJson and
     * deliveryStatus.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(message: MessageEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(messages: List<MessageEntity>)

    @Query(
        "SELECT * FROM message_cache WHERE peerId = :peerId AND type != 'call' ORDER BY createdAt ASC",
    )
    /**
     * The Flow re-emits whenever the table changes. Call rows are left out here and served by
     * observeCallLogs.
     */
    fun observeForPeer(peerId: Int): Flow<List<MessageEntity>>

    @Query("SELECT * FROM message_cache WHERE peerId = :peerId AND type != 'call' ORDER BY createdAt ASC")
    suspend fun getForPeer(peerId: Int): List<MessageEntity>

    @Query(
        """
        SELECT m.*
        FROM message_cache m
        INNER JOIN contacts c ON c.id = m.peerId
        WHERE m.type = 'call'
        ORDER BY m.createdAt DESC
        """,
    )
    /**
     * The inner join drops calls whose peerId has no contacts row. Results come newest first.
     */
    fun observeCallLogs(): Flow<List<MessageEntity>>

    @Query("SELECT * FROM message_cache WHERE id = :id LIMIT 1")
    suspend fun getById(id: Int): MessageEntity?

    @Query("SELECT * FROM message_cache WHERE id IN (SELECT MAX(id) FROM message_cache GROUP BY peerId)")
    suspend fun latestMessagePerPeer(): List<MessageEntity>

    @Query("UPDATE message_cache SET deliveryStatus = :status WHERE id = :id")
    suspend fun updateDeliveryStatus(id: Int, status: String)

    /**
     * The row stays as a tombstone with an empty body, unlike deleteById, which removes it.
     */
    @Query("UPDATE message_cache SET deleted = 1, body = '' WHERE id = :id")
    suspend fun markDeleted(id: Int)

    @Query("DELETE FROM message_cache WHERE id = :id")
    suspend fun deleteById(id: Int)

    /**
     * Passing null clears reactions, which matches reactionsToJson returning null for an empty
     * list.
     */
    @Query("UPDATE message_cache SET reactionsJson = :json WHERE id = :id")
    suspend fun updateReactions(id: Int, json: String?)

    @Query("DELETE FROM message_cache WHERE peerId = :peerId")
    suspend fun clearForPeer(peerId: Int)

    @Query("DELETE FROM message_cache")
    suspend fun deleteAll()

    @Query("UPDATE message_cache SET deliveryStatus = :status WHERE id IN (:ids)")
    suspend fun updateDeliveryStatusMany(ids: List<Int>, status: String)
}
