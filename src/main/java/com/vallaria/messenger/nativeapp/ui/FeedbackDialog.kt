/*
 * A modal form that collects optional feedback (category, subject) and a required message, then
 * hands all three strings to onSubmit once. Each field's text lives in its own remembered state
 * holder. The holders are passed to small callable helpers: SubmitFeedbackAction for sending, and
 * the change handlers for editing. The dialog itself mainly wires those helpers to Material 3
 * widgets and derives the displayed category label and the Send button's enabled state from the
 * current state.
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

/**
 * Feedback categories as (key, label): the key is what the server stores, the label what the menu
 * shows. No pick sends an empty key, since the category is optional.
 */
internal val FEEDBACK_CATEGORIES: List<Pair<String, String>> = listOf(
    "bug" to "Bug report / الإبلاغ عن خطأ",
    "feature" to "Feature request / اقتراح ميزة",
    "calls" to "Calls / المكالمات",
    "account" to "Account / الحساب",
    "other" to "Other / أخرى",
)

/**
 * Category, subject (≤200) and message (≤5000). Send is enabled once the message is not blank and
 * stays disabled after the first tap, so one dialog sends once; the caller closes it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeedbackDialog(
    onDismiss: () -> Unit,
    onSubmit: (category: String, subject: String, body: String) -> Unit,
) {
    // Holds the stored key, not the label; it starts empty, so a dialog sent without picking a
    // category passes an empty category.
    val categoryKey = remember { mutableStateOf("") }
    val expanded = remember { mutableStateOf(false) }
    val subject = remember { mutableStateOf("") }
    val body = remember { mutableStateOf("") }
    // Set to true right before submit() runs and never set back here, so Send stays disabled and
    // its label reflects the busy state until the caller closes the dialog.
    val sending = remember { mutableStateOf(false) }
    // Maps the key back to its label for display, e.g. "calls" gives "Calls / المكالمات"; the
    // empty key or any key not in the list gives an empty label.
    val categoryLabel = FEEDBACK_CATEGORIES.firstOrNull { it.first == categoryKey.value }?.second.orEmpty()
    // Rebuilt only when the caller passes a different onSubmit. It receives the state holders
    // themselves rather than their current strings.
    val submit = remember(onSubmit) { SubmitFeedbackAction(onSubmit, categoryKey, subject, body) }
    val yc = LocalYoyoColors.current
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    sending.value = true
                    submit()
                },
                enabled = !sending.value && body.value.isNotBlank(),
            ) { with(BusyButtonLabel(sending.value)) { invoke() } }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Send feedback / إرسال ملاحظات") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The open state is kept in expanded, and the same holder is handed to the inner
                // field so it can close the menu after a pick.
                ExposedDropdownMenuBox(
                    expanded = expanded.value,
                    onExpandedChange = remember { CategoryExpandedChange(expanded) },
                ) {
                    with(CategoryField(categoryLabel, expanded, categoryKey)) { invoke() }
                }
                OutlinedTextField(
                    value = subject.value,
                    onValueChange = remember { SubjectChange(subject) },
                    label = { Text("Subject (optional)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    colors = fieldColors(),
                )
                // This field's text, once it is not blank, is what enables Send.
                OutlinedTextField(
                    value = body.value,
                    onValueChange = remember { BodyChange(body) },
                    label = { Text("Message") },
                    minLines = 4,
                    modifier = Modifier.fillMaxWidth(),
                    colors = fieldColors(),
                )
                // Shows the current length against 5000; this Text only displays the count and
                // enforces nothing itself.
                Text("${body.value.length} / 5000", color = yc.textSecondary, fontSize = 11.sp)
            }
        },
    )
}
