package com.vallaria.messenger.nativeapp.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
abstract class ContactDao {

    /**
     * Pinned rows come first because true is stored as 1, then the newest by the numeric
     * lastMessageSeq; rows that never saw a message (0) end up last. The Flow emits again after
     * every write to contacts.
     */
    @Transaction
    @Query("SELECT * FROM contacts ORDER BY pinned DESC, lastMessageSeq DESC")
    abstract fun observeAll(): Flow<List<ContactEntity>>

    @Transaction
    @Query("SELECT * FROM contacts WHERE id = :id")
    abstract suspend fun getById(id: Int): ContactEntity?

    /**
     * Low-level INSERT-OR-IGNORE. Only inserts a brand-new row; an
     * existing row with the same id is left untouched. [upsertMeta]
     * combines this with [updateMeta] for the full upsert.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract suspend fun insertIfAbsent(contact: ContactEntity)

    /**
     * UPDATE just the metadata columns on an existing row. It's a plain
     * `UPDATE`, never `REPLACE`. The unread count and last-message
     * columns are left out so they are only changed by their own
     * updaters ([updateLastMessage], [setLastMessageAtNoSeq],
     * [resetLastMessage], [incrementUnread], [clearUnread],
     * [setUnreadCount]).
     */
    @Query("""
        UPDATE contacts
        SET yahooId = :yahooId,
            displayName = :displayName,
            status = :status,
            statusMessage = :statusMessage,
            avatar = :avatar,
            avatarUrl = :avatarUrl,
            pinned = :pinned,
            muted = :muted,
            archived = :archived,
            mutedUntil = :mutedUntil,
            blocked = :blocked,
            blockedByPeer = :blockedByPeer,
            groupName = :groupName
        WHERE id = :id
    """)
    /**
     * Every listed column is overwritten, nulls included. A contact passed with a null status
     * clears whatever updatePresence stored. An id with no row updates nothing and raises no
     * error.
     */
    abstract suspend fun updateMeta(
        id: Int,
        yahooId: String,
        displayName: String,
        status: String?,
        statusMessage: String?,
        avatar: String?,
        avatarUrl: String?,
        pinned: Boolean,
        muted: Boolean,
        archived: Boolean,
        mutedUntil: String?,
        blocked: Boolean,
        blockedByPeer: Boolean,
        groupName: String,
    )

    /**
     * Metadata upsert: keeps the unread / last-message columns and only
     * refreshes the contact-list metadata. Implemented as `INSERT
     * IGNORE` for the first insert, then `UPDATE` -- no `REPLACE`.
     *
     * Marked `@Transaction` so the IGNORE-then-UPDATE pair runs as a
     * single atomic unit.
     */
    @Transaction
    open suspend fun upsertMeta(contact: ContactEntity) {
        // The insert must come first, because updateMeta is a plain UPDATE and would match nothing
        // for a new id. For an existing id the insert is ignored, so unread and last-message
        // columns survive. A new row takes them from the passed entity.
        insertIfAbsent(contact)
        // For a row that was just inserted, this writes the same values again.
        updateMeta(
            id = contact.id,
            yahooId = contact.yahooId,
            displayName = contact.displayName,
            status = contact.status,
            statusMessage = contact.statusMessage,
            avatar = contact.avatar,
            avatarUrl = contact.avatarUrl,
            pinned = contact.pinned,
            muted = contact.muted,
            archived = contact.archived,
            mutedUntil = contact.mutedUntil,
            blocked = contact.blocked,
            blockedByPeer = contact.blockedByPeer,
            groupName = contact.groupName,
        )
    }

    /**
     * Once the row is deleted, the flag, presence and last-message updaters match nothing for this
     * id until upsertMeta inserts it again.
     */
    @Query("DELETE FROM contacts WHERE id = :id")
    abstract suspend fun deleteById(id: Int)

    @Query("DELETE FROM contacts")
    abstract suspend fun deleteAll()

    /**
     * All contact ids currently stored locally.
     */
    @Transaction
    @Query("SELECT id FROM contacts")
    abstract suspend fun listIds(): List<Int>

    /**
     * Drop every contact row whose id is NOT in [keepIds].
     */
    @Query("DELETE FROM contacts WHERE id NOT IN (:keepIds)")
    abstract suspend fun reconcile(keepIds: List<Int>)

    /**
     * Update only the mutable presence fields (status, statusMessage)
     * on an existing contact, leaving every other column untouched.
     * No-op when [id] isn't locally known.
     */
    @Query("UPDATE contacts SET status = :status, statusMessage = :statusMessage WHERE id = :id")
    abstract suspend fun updatePresence(id: Int, status: String?, statusMessage: String?)

    /**
     * Single-column flag updaters. Being plain UPDATEs, they never
     * insert a row for an id that isn't already stored.
     */
    @Query("UPDATE contacts SET archived = :archived WHERE id = :id")
    abstract suspend fun setArchived(id: Int, archived: Boolean)

    @Query("UPDATE contacts SET muted = :muted WHERE id = :id")
    abstract suspend fun setMuted(id: Int, muted: Boolean)

    @Query("UPDATE contacts SET pinned = :pinned WHERE id = :id")
    abstract suspend fun setPinned(id: Int, pinned: Boolean)

    // Last-message columns.

    @Query("UPDATE contacts SET lastPreview = :preview, lastMessageAt = :at, lastMessageSeq = :seq WHERE id = :id")
    abstract suspend fun updateLastMessage(id: Int, preview: String?, at: String?, seq: Long)

    /**
     * Unlike updateLastMessage, this leaves lastMessageSeq unchanged, so the numeric sort key
     * stays where it was.
     */
    @Query("UPDATE contacts SET lastPreview = :preview, lastMessageAt = :at WHERE id = :id")
    abstract suspend fun bumpLastActivity(id: Int, preview: String?, at: String?)

    /** Sets the display timestamp without touching the sort key. */
    @Query("UPDATE contacts SET lastMessageAt = :at WHERE id = :id")
    abstract suspend fun setLastMessageAtNoSeq(id: Int, at: String?)

    /**
     * Writes only while the column is null. An existing timestamp is never replaced, so repeated
     * calls keep the first value.
     */
    @Query("UPDATE contacts SET lastMessageAt = :at WHERE id = :id AND lastMessageAt IS NULL")
    abstract suspend fun seedLastMessageAtIfEmpty(id: Int, at: String?)

    /**
     * Like the timestamp seed, this fills the preview only when none is stored.
     */
    @Query("UPDATE contacts SET lastPreview = :preview WHERE id = :id AND lastPreview IS NULL")
    abstract suspend fun seedLastPreviewIfEmpty(id: Int, preview: String?)

    /**
     * Puts the row back in its never-messaged state. The seq value 0 matches the ContactEntity
     * default.
     */
    @Query("UPDATE contacts SET lastPreview = NULL, lastMessageAt = NULL, lastMessageSeq = 0 WHERE id = :id")
    abstract suspend fun resetLastMessage(id: Int)

    // Unread counter.

    @Query("UPDATE contacts SET unreadCount = unreadCount + 1 WHERE id = :id")
    abstract suspend fun incrementUnread(id: Int)

    @Query("UPDATE contacts SET unreadCount = 0 WHERE id = :id")
    abstract suspend fun clearUnread(id: Int)

    /**
     * The count is stored exactly as given, with no check against zero or the current value.
     */
    @Query("UPDATE contacts SET unreadCount = :count WHERE id = :id")
    abstract suspend fun setUnreadCount(id: Int, count: Int)
}
