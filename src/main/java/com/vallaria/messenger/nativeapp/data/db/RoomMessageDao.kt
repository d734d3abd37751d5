/*
 * Room DAO for the room_messages table. It reads a room's messages in ascending id order, either
 * once or as an observable Flow. It writes rows with replace-on-conflict upserts and edits or
 * deletes rows by message id or room.
 */
package com.vallaria.messenger.nativeapp.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RoomMessageDao {

    /**
     * Room re-emits the whole id-ordered list whenever room_messages changes, so writes made
     * through this DAO reach observers without a manual refresh.
     */
    @Query("SELECT * FROM room_messages WHERE roomId = :roomId ORDER BY id ASC")
    fun observeForRoom(roomId: Int): Flow<List<RoomMessageEntity>>

    @Query("SELECT * FROM room_messages WHERE roomId = :roomId ORDER BY id ASC")
    suspend fun getForRoom(roomId: Int): List<RoomMessageEntity>

    /**
     * REPLACE overwrites any row with the same primary key id, so re-inserting a message replaces
     * every column of the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(messages: List<RoomMessageEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(message: RoomMessageEntity)

    @Query("SELECT * FROM room_messages WHERE id = :id LIMIT 1")
    suspend fun getById(id: Int): RoomMessageEntity?

    @Query("DELETE FROM room_messages WHERE roomId = :roomId")
    suspend fun clearForRoom(roomId: Int)

    @Query("DELETE FROM room_messages WHERE id = :id")
    suspend fun deleteById(id: Int)

    /**
     * Soft delete: the row and its body stay, and only the deleted flag is set, unlike deleteById.
     */
    @Query("UPDATE room_messages SET deleted = 1 WHERE id = :id")
    suspend fun markDeleted(id: Int)

    @Query("UPDATE room_messages SET reactionsJson = :json WHERE id = :id")
    suspend fun updateReactions(id: Int, json: String?)

    @Query("DELETE FROM room_messages")
    suspend fun deleteAll()

    @Query("SELECT DISTINCT roomId FROM room_messages")
    suspend fun listCachedRoomIds(): List<Int>
}
