/*
 * Collects a report against a user: a reason chosen from a dropdown over REPORT_REASONS, plus
 * free-text details. Both are held in state remembered for the dialog's lifetime. Tapping submit
 * first marks the dialog as sending, which disables the button, and then calls a
 * SubmitReportAction built from the reason and details state holders.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vallaria.messenger.nativeapp.ui.theme.LocalYoyoColors

/** Report reasons as (key, label): the key is what the server stores, the label what the menu shows. */
internal val REPORT_REASONS: List<Pair<String, String>> = listOf(
    "spam" to "Spam / رسائل مزعجة",
    "harassment" to "Harassment / تحرش أو إساءة",
    "inappropriate" to "Inappropriate content / محتوى غير لائق",
    "impersonation" to "Impersonation / انتحال شخصية",
    "other" to "Other / أخرى",
)

/**
 * Reports [name]: a reason from [REPORT_REASONS] and optional details (≤2000). Submit stays off
 * after the first tap, so one dialog sends once; the caller closes it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ReportUserDialog(
    name: String,
    onDismiss: () -> Unit,
    onSubmit: (reasonKey: String, details: String) -> Unit,
) {
    // The reason starts at the first entry, "spam", so a report always carries a key even if the
    // menu is never opened.
    val reasonKey = remember { mutableStateOf(REPORT_REASONS.first().first) }
    val expanded = remember { mutableStateOf(false) }
    val details = remember { mutableStateOf("") }
    // Nothing here sets sending back to false, so after one tap the confirm button stays disabled
    // for the life of the dialog.
    val sending = remember { mutableStateOf(false) }
    // The label is looked up from the current key on every recomposition. A key missing from the
    // list gives an empty label.
    val reasonLabel = REPORT_REASONS.firstOrNull { it.first == reasonKey.value }?.second.orEmpty()
    // The action is given the state holders themselves, not their current values, and is rebuilt
    // only when onSubmit changes.
    val submit = remember(onSubmit) { SubmitReportAction(onSubmit, reasonKey, details) }
    val yc = LocalYoyoColors.current
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    sending.value = true
                    submit()
                },
                enabled = !sending.value,
            ) { ReportUserDialogSubmitLabel(sending.value) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Report $name") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                ExposedDropdownMenuBox(
                    expanded = expanded.value,
                    onExpandedChange = remember { ExpandMenu(expanded) },
                ) {
                    // ReasonField is built from the label, the menu's expanded state and the key,
                    // then invoked with the dropdown box's scope as its argument.
                    ReasonField(reasonLabel, expanded, reasonKey)(this)
                }
                OutlinedTextField(
                    value = details.value,
                    onValueChange = remember { DetailsHandler(details) },
                    label = { Text("Details (optional)") },
                    minLines = 3,
                    modifier = Modifier.fillMaxWidth(),
                    colors = fieldColors(),
                )
                // The counter shows the current length of the details against 2000, for example
                // "37 / 2000".
                Text("${details.value.length} / 2000", color = yc.textSecondary, fontSize = 11.sp)
            }
        },
    )
}
