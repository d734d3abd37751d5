package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.vallaria.messenger.nativeapp.data.ContactBuddy
import com.vallaria.messenger.nativeapp.data.SharedContentDraft
import com.vallaria.messenger.nativeapp.ui.theme.LocalYoyoColors

/**
 * "Share to Yoyo": the content another app shared (a [SharedContentDraft]) goes to the contacts
 * ticked here.
 */
@Composable
fun ShareIntoYoyoDialog(
    draft: SharedContentDraft,
    contacts: List<ContactBuddy>,
    onDismiss: () -> Unit,
    onSend: (List<ContactBuddy>) -> Unit,
) {
    // Selection is kept by contact id and survives recomposition, but is not reset when the
    // contact list changes.
    val selectedIds = remember { mutableStateListOf<Int>() }
    // Rebuilt only when the draft changes. For example, 2 media plus text gives "2 media items +
    // text/link", 1 media alone gives "1 media item", and neither gives "shared content".
    val summary = remember(draft) {
        buildString {
            if (draft.media.isNotEmpty()) append("${draft.media.size} media item${if (draft.media.size == 1) "" else "s"}")
            if (draft.combinedText.isNotBlank()) {
                // The separator is added only when the media part was already written.
                if (isNotEmpty()) append(" + ")
                append("text/link")
            }
        }.ifBlank { "shared content" }
    }
    val palette = LocalYoyoColors.current
    // Send passes contacts in list order, not in the order they were tapped. Ids that match no
    // current contact are dropped. Send stays disabled until at least one id is selected.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onSend(contacts.filter { it.id in selectedIds })
                },
                enabled = selectedIds.isNotEmpty(),
            ) { Text("Send") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Share to Yoyo") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Send $summary to:", color = palette.textPrimary)
                // The height cap keeps a long contact list scrolling inside the dialog.
                LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                    items(contacts) { contact ->
                        ListItem(
                            headlineContent = { Text(contact.displayName, color = palette.textPrimary) },
                            leadingContent = { Checkbox(checked = contact.id in selectedIds, onCheckedChange = null) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The whole row toggles selection, because the checkbox has no
                                    // change handler of its own. Tapping the row again removes the
                                    // id.
                                    if (contact.id in selectedIds) selectedIds.remove(contact.id) else selectedIds.add(contact.id)
                                },
                        )
                    }
                }
            }
        },
    )
}
