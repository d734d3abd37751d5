/*
 * Caches the room list in room_cache and returns it with the latest activity first, either once or
 * as a Flow. Upserts replace whole rows by id, while setUnread and updateActivity change single
 * columns in place.
 */
package com.vallaria.messenger.nativeapp.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RoomCacheDao {
  /**
   * lastAt is written as text, so newest-first holds only while all values share one
   * sortable format.
   */
  @Query("SELECT * FROM room_cache ORDER BY lastAt DESC")
  fun observeAll(): Flow<List<RoomCacheEntity>>

  @Query("SELECT * FROM room_cache ORDER BY lastAt DESC")
  suspend fun getAll(): List<RoomCacheEntity>

  @Query("SELECT * FROM room_cache WHERE id = :id LIMIT 1")
  suspend fun getById(id: Int): RoomCacheEntity?

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun upsert(room: RoomCacheEntity)

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun upsertAll(rooms: List<RoomCacheEntity>)

  @Query("DELETE FROM room_cache")
  suspend fun deleteAll()

  /**
   * Changes nothing when the id is not cached yet, so the row has to be upserted first.
   */
  @Query("UPDATE room_cache SET unreadCount = :count WHERE id = :id")
  suspend fun setUnread(id: Int, count: Int)

  /**
   * at must use the same text format as the other lastAt values, or the DESC ordering above
   * breaks.
   */
  @Query(
    "UPDATE room_cache SET lastPreview = :preview, lastAt = :at WHERE id = :id",
  )
  suspend fun updateActivity(id: Int, preview: String, at: String)
}
