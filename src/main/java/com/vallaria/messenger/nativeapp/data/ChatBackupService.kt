/*
 * Writes user data to a YOYO Exports folder in app-specific external storage, falling back to
 * internal storage, and hands back a content Uri for sharing. exportAllChats serializes contacts
 * and every peer's messages into one indented JSON file. createDeviceBackup fills a timestamped
 * subfolder with a database copy, a preferences JSON and an info text. Both build their Uri
 * through FileProvider with the authority packageName.fileprovider, so the provider declaration
 * must use that authority and expose this folder. File names use local time, while the timestamps
 * stored inside use UTC.
 */
package com.vallaria.messenger.nativeapp.data

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object ChatBackupService {
    /**
     * getExternalFilesDir returns null when shared storage is unavailable, which is why filesDir
     * is the fallback.
     */
    private fun exportDirectory(context: Context): File {
        val base = context.getExternalFilesDir(null) ?: context.filesDir
        val dir = File(base, "YOYO Exports")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * Second-resolution local time in yyyyMMdd-HHmmss form, used for file and folder names.
     */
    private fun timestamp(): String {
        val fmt = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
        fmt.timeZone = TimeZone.getDefault()
        return fmt.format(Date())
    }

    fun exportAllChats(
        context: Context,
        contacts: List<ContactBuddy>,
        messagesByPeer: Map<Int, List<ChatMessage>>,
    ): Uri {
        val root = JSONObject()
        root.put("exportedAt", isoNow())
        root.put("contacts", JSONArray().apply {
            contacts.forEach { c ->
                put(JSONObject()
                    .put("id", c.id)
                    .put("yahooId", c.yahooId)
                    .put("displayName", c.displayName))
            }
        })
        root.put("chats", JSONArray().apply {
            // toSortedMap orders chats by ascending peer id, so the export order does not depend
            // on the order of the incoming map.
            messagesByPeer.toSortedMap().forEach { (peerId, msgs) ->
                put(JSONObject()
                    .put("peerId", peerId)
                    .put("messages", JSONArray().apply {
                        msgs.forEach { m ->
                            put(JSONObject()
                                .put("id", m.id)
                                .put("fromId", m.fromId)
                                .put("toId", m.toId)
                                .put("body", m.body)
                                .put("type", m.type)
                                .put("createdAt", m.createdAt)
                                .put("deleted", m.deleted))
                        }
                    }))
            }
        })

        val file = File(exportDirectory(context), "yoyo-chat-export-${timestamp()}.json")
        // toString(2) pretty-prints with two-space indents, and the whole document is built in
        // memory before it is written.
        file.writeText(root.toString(2))
        return FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file,
        )
    }

    fun createDeviceBackup(
        context: Context,
        currentUserId: Int?,
        prefsSnapshot: Map<String, Any>,
    ): Uri {
        val backupDir = File(exportDirectory(context), "backup-${timestamp()}")
        if (!backupDir.exists()) backupDir.mkdirs()

        // The database is only copied when a user is signed in.
        currentUserId?.let {
            val dbName = "yoyo_native.db"
            // A missing database file is skipped without error, and an existing copy of the same
            // name in the folder is overwritten.
            val source = context.getDatabasePath(dbName)
            if (source.exists()) {
                source.copyTo(File(backupDir, source.name), overwrite = true)
            }
        }

        val prefs = JSONObject()
        prefsSnapshot.forEach { (key, value) -> prefs.put(key, value) }
        File(backupDir, "preferences.json").writeText(prefs.toString(2))

        val readme = File(backupDir, "backup-info.txt")
        readme.writeText(
            buildString {
                appendLine("YOYO device backup")
                // With no signed-in user, the string template writes userId=null.
                appendLine("userId=${currentUserId}")
                appendLine("at=${isoNow()}")
            },
        )

        // The returned Uri points at backup-info.txt, not at the folder that holds the backup.
        return FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            readme,
        )
    }

    /**
     * UTC time with milliseconds and a literal Z suffix, in ISO 8601 form.
     */
    private fun isoNow(): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date())
    }
}
