/*
 * Renders a scrolling chat settings screen that keeps no preference values itself: the three
 * toggles, the export and backup buttons and the bulk actions all report through callbacks, and
 * the caller passes the new values back in as parameters. The only local state is a pair of flags
 * that show confirmation dialogs, so the clear and delete callbacks run only from a dialog's
 * confirm button. Switching auto-save on first goes through the permission callback, which applies
 * the change only if it invokes the continuation it is given. When an export URI is supplied, a
 * share button hands it to the system chooser.
 */
package com.vallaria.messenger.nativeapp.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vallaria.messenger.nativeapp.ui.theme.LocalYoyoColors
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurpleSoft
import com.vallaria.messenger.nativeapp.ui.theme.yoyoScreenBackground

/** Chat preferences + export/backup + bulk actions. */
@Composable
fun ChatSettingsScreen(
    enterSendsMessage: Boolean,
    autoSaveMedia: Boolean,
    keepChatsArchived: Boolean,
    notice: String?,
    exportedUri: String?,
    onEnterSendsChange: (Boolean) -> Unit,
    onAutoSaveChange: (Boolean) -> Unit,
    onKeepArchivedChange: (Boolean) -> Unit,
    onExportAll: () -> Unit,
    onCreateBackup: () -> Unit,
    onArchiveAll: () -> Unit,
    onClearAll: () -> Unit,
    onDeleteAll: () -> Unit,
    onClearNotice: () -> Unit,
    /** Called when auto-save is switched on; runs the given callback to apply the change. */
    onRequestMediaPermission: ((() -> Unit) -> Unit) = { after -> after() },
    onBack: () -> Unit,
) {
    // These flags are set by the bulk-action buttons and cleared by cancel, dismiss or confirm;
    // remember keeps them across recompositions but not across a configuration change.
    var confirmClear by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // The context is read here during composition because the click lambda below is not composable
    // and cannot read LocalContext itself.
    val context = LocalContext.current

    LaunchedEffect(notice) {
    }

    val palette = LocalYoyoColors.current
    // verticalScroll comes before padding, so the 16dp padding sits inside the scrolled content
    // and scrolls with it.
    Column(
        Modifier
            .fillMaxSize()
            .yoyoScreenBackground()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = palette.textPrimary)
            }
            Text("Chat settings", color = palette.textPrimary, fontWeight = FontWeight.Bold, fontSize = 22.sp)
        }

        Spacer(Modifier.height(20.dp))
        Text("Chat settings", color = YoyoPurpleSoft, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        SettingsToggleRow(
            "Enter sends message",
            "Hardware Enter / IME send action transmits the draft",
            enterSendsMessage,
            onEnterSendsChange,
        )
        Spacer(Modifier.height(8.dp))
        // Turning the switch off applies at once; turning it on passes a continuation to
        // onRequestMediaPermission. With the default handler the continuation runs immediately. If
        // a handler never calls it, the switch stays off, because checked always comes from
        // autoSaveMedia.
        SettingsToggleRow(
            "Auto-save photos/files",
            "Save incoming images, videos & files automatically",
            autoSaveMedia,
            { on ->
                if (!on) {
                    onAutoSaveChange(false)
                } else {
                    onRequestMediaPermission { onAutoSaveChange(true) }
                }
            },
        )
        Spacer(Modifier.height(8.dp))
        SettingsToggleRow(
            "Keep chats archived",
            "Do not unarchive when a new message arrives",
            keepChatsArchived,
            onKeepArchivedChange,
        )

        Spacer(Modifier.height(24.dp))
        Text("Export & backup", color = YoyoPurpleSoft, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        TextButton(onExportAll, Modifier.fillMaxWidth()) { Text("Export all chats (JSON)") }
        TextButton(onCreateBackup, Modifier.fillMaxWidth()) { Text("Create backup") }
        // isNullOrBlank smart-casts exportedUri to a non-null String, so Uri.parse inside the
        // lambda gets the same value that was checked.
        if (!exportedUri.isNullOrBlank()) {
            TextButton(
                onClick = {
                    val uri = Uri.parse(exportedUri)
                    val send = Intent(Intent.ACTION_SEND).apply {
                        type = "*/*"
                        putExtra(Intent.EXTRA_STREAM, uri)
                        // This flag gives the chosen app temporary read access to a content URI it
                        // could not otherwise open.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    context.startActivity(Intent.createChooser(send, "Share export"))
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Share last export") }
        }

        Spacer(Modifier.height(24.dp))
        Text("Bulk actions", color = YoyoPurpleSoft, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        TextButton(onArchiveAll, Modifier.fillMaxWidth()) { Text("Archive all chats") }
        // These two buttons only raise a dialog flag; the real action waits for confirmation in
        // the dialogs below.
        TextButton({ confirmClear = true }, Modifier.fillMaxWidth()) { Text("Clear all messages (keep chats)") }
        TextButton({ confirmDelete = true }, Modifier.fillMaxWidth()) { Text("Delete all data") }

        // Tapping the notice calls onClearNotice, but it stays visible until the caller passes a
        // null or blank notice.
        if (!notice.isNullOrBlank()) {
            Spacer(Modifier.height(16.dp))
            Text(
                notice,
                color = Color(0xFFFFB74D),
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onClearNotice),
            )
        }
        Spacer(Modifier.height(24.dp))
    }

    // The dialogs sit outside the Column, so they are not part of the scrolled content. Each
    // confirm handler lowers its flag before it calls the callback, so the dialog closes on the
    // next recomposition whatever the callback does.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = {
                Button(
                    onClick = {
                        confirmClear = false
                        onClearAll()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE53935)),
                ) { Text("Clear") }
            },
            dismissButton = { TextButton({ confirmClear = false }) { Text("Cancel") } },
            title = { Text("Clear all messages?") },
            text = { Text("Chats are kept; all messages are removed. This cannot be undone.") },
        )
    }
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                Button(
                    onClick = {
                        confirmDelete = false
                        onDeleteAll()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE53935)),
                ) { Text("Delete everything") }
            },
            dismissButton = { TextButton({ confirmDelete = false }) { Text("Cancel") } },
            title = { Text("Delete ALL data?") },
            text = { Text("Permanently delete all chats and messages. This cannot be undone.") },
        )
    }
}

/**
 * Stateless labelled switch: title and subtitle on the left, switch on the right.
 */
@Composable
private fun SettingsToggleRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onChecked: (Boolean) -> Unit,
) {
    val palette = LocalYoyoColors.current
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text column all the width the switch leaves, so a long subtitle
        // wraps rather than pushing the switch off screen.
        Column(Modifier.weight(1f)) {
            Text(title, color = palette.textPrimary, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = palette.textSecondary, fontSize = 12.sp)
        }
        // The switch shows only the checked value it is given; a tap calls onChecked and flips
        // visually only once the caller recomposes with the new value.
        Switch(checked = checked, onCheckedChange = onChecked)
    }
}
