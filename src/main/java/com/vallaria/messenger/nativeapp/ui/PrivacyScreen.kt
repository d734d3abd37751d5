/*
 * Shows a privacy screen where the user picks an availability status, a short status message,
 * three visibility switches and a profile-photo audience, then sends them through two separate
 * save callbacks. Each control edits only local Compose state, which is seeded from the passed
 * user and settings and re-seeded whenever those inputs change. Nothing is persisted here: the
 * caller loads data through onLoad, passes the results back in, and receives values when a save
 * button is pressed. While busy is true, every input and button is disabled.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vallaria.messenger.nativeapp.data.UserSettings
import com.vallaria.messenger.nativeapp.data.YoyoUser
import com.vallaria.messenger.nativeapp.ui.theme.LocalYoyoColors
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurple
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurpleSoft
import com.vallaria.messenger.nativeapp.ui.theme.yoyoScreenBackground

/** An availability status: the key sent to the server and its bilingual menu label. */
private data class StatusOption(val value: String, val label: String)

/** A profile-photo audience: the key saved in the settings and its bilingual menu label. */
private data class PhotoVisibilityOption(val value: String, val label: String)

/**
 * Menu order follows this list, and the value keys are what onSaveStatus receives; the field finds
 * its label by matching the key.
 */
private val statusOptions = listOf(
    StatusOption("available", "Available / متاح"),
    StatusOption("busy", "Busy / مشغول"),
    StatusOption("away", "Away / بعيد"),
    StatusOption("offline", "Offline / غير متصل"),
    StatusOption("invisible", "Invisible / مخفي")
)

/**
 * The value keys are what onSavePrivacy receives as the photo audience; "everyone" is also the
 * fallback used when settings give none.
 */
private val photoVisibilityOptions = listOf(
    PhotoVisibilityOption("everyone", "Everyone / الجميع"),
    PhotoVisibilityOption("contacts", "My contacts / جهات اتصالي"),
    PhotoVisibilityOption("nobody", "Nobody / لا أحد")
)

/**
 * Stateless toward storage: it reads user and settings, keeps unsaved edits locally, and reports
 * them only through onSaveStatus and onSavePrivacy.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrivacyScreen(
    user: YoyoUser?,
    settings: UserSettings?,
    busy: Boolean = false,
    banner: String? = null,
    onBack: () -> Unit,
    onLoad: () -> Unit = {},
    onSavePrivacy: (Boolean, Boolean, Boolean, String) -> Unit = { _, _, _, _ -> },
    onSaveStatus: (String, String) -> Unit = { _, _ -> }
) {
    // Not keyed, so the menu's open state survives changes to user or settings.
    var statusExpanded by remember { mutableStateOf(false) }
    // "lunch" and "phone" count as busy; unknown values fall back to available
    var status by remember(user?.status) {
        mutableStateOf(
            when (user?.status?.lowercase()) {
                "invisible" -> "invisible"
                "offline" -> "offline"
                "away" -> "away"
                "busy", "lunch", "phone" -> "busy"
                else -> "available"
            }
        )
    }
    // A null user or message becomes an empty string.
    var statusMessage by remember(user?.statusMessage) { mutableStateOf(user?.statusMessage.orEmpty()) }
    // Each switch defaults to on while settings are still null.
    var showLastSeen by remember(settings?.showLastSeen) { mutableStateOf(settings?.showLastSeen ?: true) }
    var showOnline by remember(settings?.showOnlineStatus) { mutableStateOf(settings?.showOnlineStatus ?: true) }
    var showReadReceipts by remember(settings?.showReadReceipts) { mutableStateOf(settings?.showReadReceipts ?: true) }
    var photoExpanded by remember { mutableStateOf(false) }
    // A null or blank audience both resolve to "everyone".
    var photoVisibility by remember(settings?.photoVisibility) { mutableStateOf(settings?.photoVisibility?.ifBlank { "everyone" } ?: "everyone") }

    // The Unit key makes the load request run once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { onLoad() }
    // Copies fresh settings over any unsaved switch edits whenever the settings input changes;
    // when settings turn null, the current local values are kept.
    LaunchedEffect(settings) {
        settings?.let {
            showLastSeen = it.showLastSeen
            showOnline = it.showOnlineStatus
            showReadReceipts = it.showReadReceipts
            photoVisibility = it.photoVisibility.ifBlank { "everyone" }
        }
    }
    // Repeats the status mapping so that a changed status or message from the caller replaces any
    // local edit that has not been saved.
    LaunchedEffect(user?.status, user?.statusMessage) {
        status = when (user?.status?.lowercase()) {
            "invisible" -> "invisible"
            "offline" -> "offline"
            "away" -> "away"
            "busy", "lunch", "phone" -> "busy"
            else -> "available"
        }
        statusMessage = user?.statusMessage.orEmpty()
    }

    val yc = LocalYoyoColors.current
    // One colour set is shared by all three text fields so they look the same.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedBorderColor = YoyoPurpleSoft,
        unfocusedBorderColor = yc.strokeStrong,
        focusedTextColor = yc.textPrimary,
        unfocusedTextColor = yc.textPrimary,
        focusedLabelColor = yc.textSecondary,
        unfocusedLabelColor = yc.textSecondary,
        cursorColor = YoyoPurpleSoft
    )

    // Scroll is applied before padding, so the 16 dp inset sits inside the scrolling content and
    // moves with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .yoyoScreenBackground()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = yc.textPrimary) }
            Text("Privacy / الخصوصية", color = yc.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(16.dp))

        // The banner appears only when it holds visible text; null and blank strings both hide it.
        banner?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = Color(0xFFFFCC80), fontSize = 13.sp)
            Spacer(Modifier.height(12.dp))
        }

        Text("Status / الحالة", color = YoyoPurpleSoft, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        // Tapping the anchor field toggles the menu, so a second tap closes it.
        ExposedDropdownMenuBox(
            expanded = statusExpanded,
            onExpandedChange = { statusExpanded = !statusExpanded }
        ) {
            // Read-only field that shows the label for the chosen key, or the raw key if no option
            // matches.
            OutlinedTextField(
                value = statusOptions.firstOrNull { it.value == status }?.label ?: status,
                onValueChange = {},
                readOnly = true,
                enabled = !busy,
                label = { Text("Status") },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = statusExpanded) },
                modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable),
                colors = fieldColors
            )
            // Tapping outside closes the menu without changing the status.
            ExposedDropdownMenu(expanded = statusExpanded, onDismissRequest = { statusExpanded = false }) {
                statusOptions.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option.label, color = LocalYoyoColors.current.textPrimary) },
                        onClick = { status = option.value; statusExpanded = false }
                    )
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // Input longer than 100 characters is cut, so pasting 150 characters keeps only the first
        // 100.
        OutlinedTextField(
            value = statusMessage,
            onValueChange = { statusMessage = it.take(100) },
            enabled = !busy,
            label = { Text("Status message (max 100)") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            colors = fieldColors
        )
        Spacer(Modifier.height(8.dp))
        // Sends the locally held status key and message; the busy flag that disables it comes only
        // from the caller.
        Button(
            onClick = { onSaveStatus(status, statusMessage) },
            enabled = !busy,
            colors = ButtonDefaults.buttonColors(containerColor = YoyoPurple)
        ) { Text("Save status") }
        Spacer(Modifier.height(24.dp))

        Text("Visibility / الظهور", color = YoyoPurpleSoft, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        // Each switch changes local state only; nothing is sent until Save settings is pressed.
        PrivacyToggleRow("Show last seen", "إظهار آخر ظهور", showLastSeen, !busy) { showLastSeen = it }
        PrivacyToggleRow("Show online status", "إظهار حالة الاتصال", showOnline, !busy) { showOnline = it }
        PrivacyToggleRow("Send read receipts (✓✓)", "إرسال إشعارات القراءة", showReadReceipts, !busy) { showReadReceipts = it }
        Spacer(Modifier.height(8.dp))
        ExposedDropdownMenuBox(
            expanded = photoExpanded,
            onExpandedChange = { photoExpanded = !photoExpanded }
        ) {
            // Same read-only anchor pattern as the status field, showing the audience label for
            // the stored key.
            OutlinedTextField(
                value = photoVisibilityOptions.firstOrNull { it.value == photoVisibility }?.label ?: photoVisibility,
                onValueChange = {},
                readOnly = true,
                enabled = !busy,
                label = { Text("Profile photo") },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = photoExpanded) },
                modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable),
                colors = fieldColors
            )
            // Choosing an option stores its key and closes the menu in the same click.
            ExposedDropdownMenu(expanded = photoExpanded, onDismissRequest = { photoExpanded = false }) {
                photoVisibilityOptions.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option.label, color = LocalYoyoColors.current.textPrimary) },
                        onClick = { photoVisibility = option.value; photoExpanded = false }
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // Sends all four visibility values in one call, including switches the user did not touch.
        Button(
            onClick = {
                onSavePrivacy(showLastSeen, showOnline, showReadReceipts, photoVisibility)
            },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = YoyoPurple)
        ) { Text("Save settings") }

        Spacer(Modifier.height(24.dp))
    }
}

/**
 * A controlled switch row: the caller owns checked, and the switch shows a new value only after
 * onCheckedChange updates the caller's state.
 */
@Composable
private fun PrivacyToggleRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    val yc = LocalYoyoColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 lets the text column take the remaining width, pushing the switch to the end of
        // the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = yc.textPrimary, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = yc.textSecondary, fontSize = 12.sp)
        }
        // Passes the new checked value straight to the caller's callback.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled
        )
    }
}
