package com.vallaria.messenger.nativeapp.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

// Schema 4 adds the room-cache tables (room_messages + room_cache) and
// the extra pending_messages columns. Only the 3 -> 4 upgrade has a
// migration; any other upgrade falls back to a destructive rebuild.
@Database(
    entities = [
        ContactEntity::class,
        MessageEntity::class,
        PendingMessageEntity::class,
        RoomMessageEntity::class,
        RoomCacheEntity::class,
    ],
    version = 4,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun contactDao(): ContactDao
    abstract fun messageDao(): MessageDao

    abstract fun pendingMessageDao(): PendingMessageDao

    abstract fun roomMessageDao(): RoomMessageDao

    abstract fun roomCacheDao(): RoomCacheDao

    companion object {
        @Volatile private var instance: AppDatabase? = null

        // Migration path (v3 -> v4): creates the room-cache tables
        // (room_messages, room_cache) and adds the pending_messages
        // columns (clientMessageId, scope, roomId, status) plus their
        // lookup indexes. The pending_messages changes are best-effort:
        // each statement is wrapped in try/catch and any error (e.g. a
        // column that already exists) is ignored.
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            // Room checks the schema against the entities after migrating, so the tables and
            // indexes created here must match RoomMessageEntity, RoomCacheEntity and
            // PendingMessageEntity exactly, or opening the database fails.
            override fun migrate(db: SupportSQLiteDatabase) {
                // New tables.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS room_messages (
                        id INTEGER NOT NULL PRIMARY KEY,
                        roomId INTEGER NOT NULL,
                        fromId INTEGER NOT NULL,
                        fromYahooId TEXT,
                        fromName TEXT,
                        body TEXT NOT NULL,
                        type TEXT NOT NULL,
                        createdAt TEXT,
                        deleted INTEGER NOT NULL,
                        replyToId INTEGER,
                        replyQuoteId INTEGER,
                        replyQuoteFromName TEXT,
                        replyQuotePreview TEXT,
                        reactionsJson TEXT
                    )
                    """.trimIndent(),
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_room_messages_roomId ON room_messages(roomId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_room_messages_roomId_id ON room_messages(roomId, id)")
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS room_cache (
                        id INTEGER NOT NULL PRIMARY KEY,
                        name TEXT NOT NULL,
                        description TEXT,
                        category TEXT,
                        isPrivate INTEGER NOT NULL,
                        isHidden INTEGER NOT NULL,
                        unreadCount INTEGER NOT NULL,
                        lastPreview TEXT,
                        lastAt TEXT,
                        memberCount INTEGER NOT NULL,
                        isMember INTEGER NOT NULL
                    )
                    """.trimIndent(),
                )

                // pending_messages additions -- ALTER TABLE ADD COLUMN
                // + CREATE INDEX, each best-effort (errors ignored).
                try { db.execSQL("ALTER TABLE pending_messages ADD COLUMN clientMessageId TEXT") } catch (_: Exception) {}
                // SQLite accepts a NOT NULL ADD COLUMN only with a default, so rows already in the
                // table are filled with 'dm'.
                try { db.execSQL("ALTER TABLE pending_messages ADD COLUMN scope TEXT NOT NULL DEFAULT 'dm'") } catch (_: Exception) {}
                try { db.execSQL("ALTER TABLE pending_messages ADD COLUMN roomId INTEGER") } catch (_: Exception) {}
                // Messages queued before the upgrade take the default status 'pending'.
                try { db.execSQL("ALTER TABLE pending_messages ADD COLUMN status TEXT NOT NULL DEFAULT 'pending'") } catch (_: Exception) {}
                // These indexes must come after the columns they cover. Run any earlier, the error
                // is swallowed and the index is simply left missing.
                try { db.execSQL("CREATE INDEX IF NOT EXISTS index_pending_messages_clientMessageId ON pending_messages(clientMessageId)") } catch (_: Exception) {}
                try { db.execSQL("CREATE INDEX IF NOT EXISTS index_pending_messages_peerId ON pending_messages(peerId)") } catch (_: Exception) {}
                try { db.execSQL("CREATE INDEX IF NOT EXISTS index_pending_messages_roomId ON pending_messages(roomId)") } catch (_: Exception) {}
            }
        }

        /**
         * Double-checked locking: the outer check skips the lock once the database is built, and
         * the inner check stops two threads that both saw null from each building one.
         */
        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                // The application context is kept so this process-wide singleton never holds on to
                // an Activity or other short-lived context.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "yoyo_native.db",
                )
                    // Upgrades from v3 keep their data via MIGRATION_3_4;
                    // any other schema is rebuilt destructively.
                    .addMigrations(MIGRATION_3_4)
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { instance = it }
            }
    }
}
