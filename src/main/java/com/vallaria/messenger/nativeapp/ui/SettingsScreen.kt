/*
 * Builds the settings tab as one scrolling column, with the account dialogs drawn after it.
 * SettingsScreen holds which dialog is open and local copies of the switch values. Each row either
 * calls a given callback directly or sets the dialog value, and the when block at the end draws
 * the matching dialog, whose buttons set it back to null. Two content pickers read the chosen file
 * fully into bytes before passing them to the avatar or backup callback. The small private
 * composables give section titles, link rows, switch rows and dialogs one look; SettingsSwitchRow
 * keeps no state, so each switch shows whatever its caller holds.
 */
package com.vallaria.messenger.nativeapp.ui

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vallaria.messenger.nativeapp.data.ContactBuddy
import com.vallaria.messenger.nativeapp.data.ProfileShareLink
import com.vallaria.messenger.nativeapp.data.UserSettings
import com.vallaria.messenger.nativeapp.data.YoyoUser
import com.vallaria.messenger.nativeapp.push.NotificationSoundCatalog
import com.vallaria.messenger.nativeapp.ui.theme.LocalYoyoColors
import com.vallaria.messenger.nativeapp.ui.theme.YAvatar
import com.vallaria.messenger.nativeapp.ui.theme.YCard
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurple
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurpleSoft
import com.vallaria.messenger.nativeapp.ui.theme.yoyoScreenBackground

/** App-lock delays offered, in minutes; 0 locks as soon as the app leaves the screen. */
private val appLockDelays = listOf(0 to "Immediately", 1 to "After 1 minute", 5 to "After 5 minutes", 15 to "After 15 minutes", 60 to "After 1 hour")

/** Which account dialog is open. */
private enum class AccountDialog { NAME, EMAIL, EMAIL_CODE, PHONE, PASSWORD, CLEAR_MESSAGES, DELETE_ACCOUNT, PROFILE_LINK }

/**
 * The "Settings" tab: the profile (photo, name, status), the sub-screens (privacy, devices, chat
 * settings, appearance, feedback), notifications, app lock, the account (e-mail with its code,
 * phone, password), blocked contacts, account data (auto-save, backup, clearing, deleting) and
 * logout.
 *
 * Notification settings default to [onSavePrivacySettings] with the edited copy of
 * [privacySettings] and the original, so a caller may pass either.
 */
@Composable
fun SettingsScreen(
    user: YoyoUser?,
    onLogout: () -> Unit,
    status: String = "",
    autoSave: Boolean = false,
    privacySettings: UserSettings? = null,
    profileBusy: Boolean = false,
    profileBanner: String? = null,
    blockedContacts: List<ContactBuddy> = emptyList(),
    appLockEnabled: Boolean = false,
    appLockDelayMinutes: Int = 0,
    onSetAppLock: (Boolean) -> Unit = {},
    onSetAppLockTimeout: (Int) -> Unit = {},
    onShowPrivacy: () -> Unit = {},
    onShowDevices: () -> Unit = {},
    onShowAppearance: () -> Unit = {},
    onShowChatSettings: () -> Unit = {},
    onShowFeedback: () -> Unit = {},
    onEditProfile: () -> Unit = onShowPrivacy,
    onLoadProfile: () -> Unit = {},
    onLoadBlockedContacts: () -> Unit = {},
    onDismissProfileBanner: () -> Unit = {},
    onUpdateDisplayName: (String) -> Unit = {},
    onAvatarGallery: (ByteArray, String, String) -> Unit = { _, _, _ -> },
    onRequestMediaPermission: ((() -> Unit) -> Unit) = { after -> after() },
    onSavePrivacySettings: (UserSettings, UserSettings) -> Unit = { _, _ -> },
    onSaveNotificationSettings: (Boolean, Boolean, String) -> Unit = { calls, messages, sound ->
        val original = privacySettings ?: UserSettings()
        onSavePrivacySettings(
            original.copy(notifyCalls = calls, notifyMessages = messages, notificationSound = sound),
            original,
        )
    },
    onAutoSaveChanged: (Boolean) -> Unit = {},
    onUnblockContact: (ContactBuddy) -> Unit = {},
    onChangeEmail: (String) -> Unit = {},
    onRequestEmailOtp: (String) -> Unit = {},
    onVerifyEmailOtp: (String) -> Unit = {},
    onChangePhone: (String) -> Unit = {},
    onChangePassword: (String, String) -> Unit = { _, _ -> },
    onExportAccountBackup: () -> Unit = {},
    onImportAccountBackup: (ByteArray) -> Unit = {},
    onClearAllMessages: () -> Unit = {},
    onDeleteAccountAndData: () -> Unit = {},
) {
    val yc = LocalYoyoColors.current
    // Used by both pickers to read the chosen content and by nothing else in this function.
    val context = LocalContext.current
    // Null means no dialog is open. Setting any AccountDialog value draws that dialog in the when
    // block below, and every dialog's dismiss sets it back to null.
    var dialog by remember { mutableStateOf<AccountDialog?>(null) }
    // The address named in the code dialog's title. It is set both from the Verify e-mail row and
    // after saving a new address, so the title names the address the code went to.
    var codeEmail by remember { mutableStateOf("") }
    // The lock values come from plain calls, not state, so the switches keep their own copy.
    var lockOn by remember(appLockEnabled) { mutableStateOf(appLockEnabled) }
    // Keyed on the incoming value: when the caller passes a different delay, the remembered copy
    // is rebuilt from it and any local pick is replaced.
    var lockDelay by remember(appLockDelayMinutes) { mutableStateOf(appLockDelayMinutes) }
    // The switch shows this copy rather than autoSave, so it can change before the caller's value
    // catches up.
    var autoSaveOn by remember(autoSave) { mutableStateOf(autoSave) }
    // A null privacySettings falls back to a default UserSettings, so the notification rows always
    // have starting values.
    val settings = privacySettings ?: UserSettings()
    // These three are keyed on settings: a settings value unequal to the last one resets unsaved
    // edits of calls, messages and sound to what it holds.
    var notifyCalls by remember(settings) { mutableStateOf(settings.notifyCalls) }
    var notifyMessages by remember(settings) { mutableStateOf(settings.notifyMessages) }
    // The sound is kept in the catalog's normalized form so it can be compared with option keys.
    // It is turned back with serverValue only when saved.
    var sound by remember(settings) { mutableStateOf(NotificationSoundCatalog.normalize(settings.notificationSound)) }

    // Keyed on Unit: the profile and the blocked list load once when the tab is first shown.
    LaunchedEffect(Unit) {
        onLoadProfile()
        onLoadBlockedContacts()
    }

    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // Returns early when the user backs out (null uri) or the stream cannot be opened;
        // otherwise the whole file is read into memory.
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@rememberLauncherForActivityResult
        // Falls back to "image/jpeg" when the resolver reports no type.
        val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
        // The filename is the last path segment cut after its last slash, e.g. "photos/pic.png"
        // gives "pic.png". It is "avatar.jpg" when there is no segment.
        onAvatarGallery(bytes, uri.lastPathSegment?.substringAfterLast('/') ?: "avatar.jpg", mime)
    }
    val backupPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }?.let(onImportAccountBackup)
    }

    // The whole tab scrolls as one column. The dialogs are drawn after it, outside the scroll.
    Column(
        Modifier
            .fillMaxSize()
            .yoyoScreenBackground()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        Text("Settings", color = yc.textPrimary, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))

        YCard(modifier = Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Without a resolved URL, YAvatar is drawn from the display name instead. Both the
                // image and the avatar open the photo picker when tapped.
                val avatarUrl = user?.resolvedAvatarUrl()
                // The photo is picked once the media permission is there.
                val pickPhoto = { onRequestMediaPermission { avatarPicker.launch("image/*") } }
                if (avatarUrl != null) {
                    YoyoAsyncImage(
                        model = avatarUrl,
                        contentDescription = "Change photo",
                        modifier = Modifier.size(64.dp).clip(CircleShape).clickable(onClick = pickPhoto),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    YAvatar(user?.displayName.orEmpty(), Modifier.size(64.dp).clickable(onClick = pickPhoto))
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(user?.displayName.orEmpty(), color = yc.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    // For example, yahooId "sam" and status "away" give "sam · away". A blank
                    // status is dropped, giving "sam", and with no user the line is empty.
                    Text(
                        listOfNotNull(user?.yahooId, status.takeIf { it.isNotBlank() }).joinToString(" · "),
                        color = yc.textSecondary,
                        fontSize = 12.sp,
                    )
                }
                // The same profileBusy flag also disables the Save notifications button.
                if (profileBusy) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            }
            Row {
                TextButton(onClick = { dialog = AccountDialog.NAME }) { Text("Edit name") }
                // Takes the same path as tapping the photo: the permission is asked first, and the
                // image picker opens only from its callback.
                TextButton(onClick = { onRequestMediaPermission { avatarPicker.launch("image/*") } }) { Text("Change photo") }
                // When the caller gives no onEditProfile, this falls back to onShowPrivacy.
                TextButton(onClick = onEditProfile) { Text("Status") }
            }
            // Shown only with a user, so the dialog's orEmpty fallback for yahooId is not reached
            // from here.
            if (user != null) TextButton(onClick = { dialog = AccountDialog.PROFILE_LINK }) { Text("My profile link and QR") }
        }
        // Tapping the banner dismisses it.
        profileBanner?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(8.dp))
            // Only a non-blank banner is shown. Its colour is fixed rather than taken from the
            // theme.
            Text(it, color = Color(0xFFFFCC80), fontSize = 13.sp, modifier = Modifier.clickable(onClick = onDismissProfileBanner))
        }

        SettingsSection("General")
        SettingsLinkRow("Privacy", onShowPrivacy)
        SettingsLinkRow("Linked devices", onShowDevices)
        SettingsLinkRow("Chat settings", onShowChatSettings)
        SettingsLinkRow("Appearance", onShowAppearance)
        SettingsLinkRow("Send feedback", onShowFeedback)

        SettingsSection("Notifications")
        // These switches change only local state. Nothing is sent until Save notifications is
        // pressed.
        SettingsSwitchRow("Call notifications", notifyCalls) { notifyCalls = it }
        SettingsSwitchRow("Message notifications", notifyMessages) { notifyMessages = it }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Message sound", color = yc.textPrimary, modifier = Modifier.weight(1f))
            // Each option is a text button, and the one whose key equals sound is tinted as
            // selected.
            NotificationSoundCatalog.options.forEach { option ->
                TextButton(onClick = { sound = option.key }) {
                    Text(option.title, color = if (sound == option.key) YoyoPurpleSoft else yc.textSecondary)
                }
            }
        }
        // Sends both flags and the sound converted with serverValue. With the default
        // onSaveNotificationSettings, this becomes a privacy save of the edited copy together with
        // the original settings.
        Button(
            onClick = { onSaveNotificationSettings(notifyCalls, notifyMessages, NotificationSoundCatalog.serverValue(sound)) },
            enabled = !profileBusy,
            colors = ButtonDefaults.buttonColors(containerColor = YoyoPurple),
        ) { Text("Save notifications") }

        SettingsSection("App lock")
        // Unlike notifications, the lock saves at once: each toggle updates the local copy and
        // calls onSetAppLock with the new value.
        SettingsSwitchRow("Lock with fingerprint or passcode", lockOn) {
            lockOn = it
            onSetAppLock(it)
        }
        // The delay choices show only while lockOn is true. Turning the lock off hides them but
        // leaves lockDelay unchanged.
        if (lockOn) {
            appLockDelays.forEach { (minutes, label) ->
                Row(
                    Modifier.fillMaxWidth().clickable {
                        // Tapping anywhere on the row picks the delay and saves it at once.
                        lockDelay = minutes
                        onSetAppLockTimeout(minutes)
                    },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With onClick null, the radio is only an indicator and the row's clickable
                    // handles taps. A delay not in appLockDelays, e.g. 30, leaves no radio
                    // selected.
                    RadioButton(selected = lockDelay == minutes, onClick = null)
                    Spacer(Modifier.width(8.dp))
                    Text(label, color = yc.textPrimary)
                }
            }
        }

        SettingsSection("Account")
        val email = user?.email
        SettingsLinkRow(
            if (email.isNullOrBlank()) "Add e-mail" else "E-mail: $email${if (user.emailVerified == true) " ✓" else ""}",
        ) { dialog = AccountDialog.EMAIL }
        // The Verify row appears only for a non-blank address that is not verified.
        if (!email.isNullOrBlank() && user.emailVerified != true) {
            SettingsLinkRow("Verify e-mail") {
                // Requests the code first, then records the address for the title and opens the
                // code dialog.
                onRequestEmailOtp(email)
                codeEmail = email
                dialog = AccountDialog.EMAIL_CODE
            }
        }
        SettingsLinkRow("Change phone number") { dialog = AccountDialog.PHONE }
        SettingsLinkRow("Change password") { dialog = AccountDialog.PASSWORD }

        SettingsSection("Blocked contacts")
        // The placeholder line appears only for an empty list; the forEach below then draws
        // nothing.
        if (blockedContacts.isEmpty()) {
            Text("Nobody is blocked", color = yc.textSecondary, fontSize = 13.sp)
        }
        blockedContacts.forEach { buddy ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(buddy.displayName, color = yc.textPrimary, modifier = Modifier.weight(1f))
                // Passes the whole ContactBuddy. The row stays until the caller passes a new
                // blockedContacts without it.
                TextButton(onClick = { onUnblockContact(buddy) }) { Text("Unblock") }
            }
        }

        SettingsSection("Data")
        // Switching on asks for media access first, as in chat settings.
        SettingsSwitchRow("Auto-save received media", autoSaveOn) { on ->
            if (on) {
                // The switch turns on only inside the granted callback. While permission is
                // pending or refused, the switch stays off and onAutoSaveChanged(true) is not
                // called.
                onRequestMediaPermission {
                    autoSaveOn = true
                    onAutoSaveChanged(true)
                }
            } else {
                // Turning off asks for no permission and takes effect at once.
                autoSaveOn = false
                onAutoSaveChanged(false)
            }
        }
        // Export opens no dialog; it calls the caller's action directly.
        SettingsLinkRow("Export account backup", onExportAccountBackup)
        SettingsLinkRow("Import account backup") { backupPicker.launch("*/*") }
        // Both destructive actions go through ConfirmDialog, so their callbacks run only from its
        // confirm button.
        SettingsLinkRow("Clear all messages") { dialog = AccountDialog.CLEAR_MESSAGES }
        // With danger set, the title is drawn in red.
        SettingsLinkRow("Delete account and data", danger = true) { dialog = AccountDialog.DELETE_ACCOUNT }

        Spacer(Modifier.height(24.dp))
        // Log out calls onLogout directly, with no confirmation.
        Button(
            onClick = onLogout,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = yc.textSecondary.copy(alpha = 0.35f)),
        ) {
            Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null, tint = yc.textPrimary)
            Spacer(Modifier.width(8.dp))
            Text("Log out", color = yc.textPrimary)
        }
        Spacer(Modifier.height(24.dp))
    }

    // One dialog at a time, chosen by dialog, and null draws nothing. Each new AccountDialog value
    // needs a branch here for the when to stay exhaustive.
    when (dialog) {
        // TextEntryDialog trims the text and enables Save only for non-blank text, so
        // onUpdateDisplayName gets no empty or blank name from here.
        AccountDialog.NAME -> TextEntryDialog("Display name", user?.displayName.orEmpty(), onDismiss = { dialog = null }) {
            onUpdateDisplayName(it)
        }
        // The code's dialog follows, for the address just typed.
        AccountDialog.EMAIL -> TextEntryDialog("E-mail", user?.email.orEmpty(), KeyboardType.Email, onDismiss = { dialog = null }) {
            // TextEntryDialog calls onDismiss before onSave. Here that sets dialog to null first,
            // and then this block sets it to EMAIL_CODE, so the code dialog opens; in the other
            // order the final value would be null and nothing would open.
            onChangeEmail(it)
            codeEmail = it
            dialog = AccountDialog.EMAIL_CODE
        }
        // The code field starts empty with a number keyboard. The entered code is trimmed before
        // onVerifyEmailOtp gets it.
        AccountDialog.EMAIL_CODE -> TextEntryDialog("Code sent to $codeEmail", "", KeyboardType.Number, onDismiss = { dialog = null }) {
            onVerifyEmailOtp(it)
        }
        // Starts empty rather than from the user's current number.
        AccountDialog.PHONE -> TextEntryDialog("Phone number", "", KeyboardType.Phone, onDismiss = { dialog = null }) {
            onChangePhone(it)
        }
        // Only the current and new password reach onChangePassword. The repeat entry is checked
        // only inside the dialog.
        AccountDialog.PASSWORD -> PasswordDialog(onDismiss = { dialog = null }, onChange = onChangePassword)
        AccountDialog.PROFILE_LINK -> ProfileLinkDialog(user?.yahooId.orEmpty(), onDismiss = { dialog = null })
        AccountDialog.CLEAR_MESSAGES -> ConfirmDialog(
            title = "Clear all messages?",
            text = "Every message of this account is removed; contacts stay. This cannot be undone.",
            confirm = "Clear",
            onDismiss = { dialog = null },
            onConfirm = onClearAllMessages,
        )
        // Same flow as clearing messages: Delete closes the dialog, then calls
        // onDeleteAccountAndData.
        AccountDialog.DELETE_ACCOUNT -> ConfirmDialog(
            title = "Delete your account?",
            text = "Your account and all its data are deleted for good. This cannot be undone.",
            confirm = "Delete account",
            onDismiss = { dialog = null },
            onConfirm = onDeleteAccountAndData,
        )
        null -> Unit
    }
}

@Composable
private fun SettingsSection(title: String) {
    // Adds 20 dp above and 6 dp below each title, so a section break also spaces itself from the
    // row before it.
    Spacer(Modifier.height(20.dp))
    Text(title, color = YoyoPurpleSoft, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(6.dp))
}

/**
 * The short form for ordinary rows; danger is false.
 */
@Composable
private fun SettingsLinkRow(title: String, onClick: () -> Unit) = SettingsLinkRow(title, false, onClick)

@Composable
private fun SettingsLinkRow(title: String, danger: Boolean, onClick: () -> Unit) {
    val yc = LocalYoyoColors.current
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Danger rows get a fixed red title, and others take the theme's primary text colour.
        Text(title, color = if (danger) Color(0xFFFF6B6B) else yc.textPrimary, modifier = Modifier.weight(1f))
        // The chevron is decorative, so it has no content description and only the title is read.
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = yc.textSecondary)
    }
}

/** Holds no state: the switch moves only when the caller passes the new value back. */
@Composable
private fun SettingsSwitchRow(title: String, checked: Boolean, onChecked: (Boolean) -> Unit) {
    val yc = LocalYoyoColors.current
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = yc.textPrimary, modifier = Modifier.weight(1f))
        // checked comes straight from the caller, and a tap only reports the new value through
        // onChecked.
        Switch(checked = checked, onCheckedChange = onChecked)
    }
}

/** One text field; Save hands the trimmed text over and closes. */
@Composable
private fun TextEntryDialog(
    label: String,
    initial: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
) {
    // Seeded from initial once. remember has no key, so a later change of initial while the dialog
    // is open does not reset the field.
    var value by remember { mutableStateOf(initial) }
    // Save closes the dialog, then passes the trimmed text, e.g. "  Sam " becomes "Sam". Blank
    // text keeps Save disabled.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onDismiss()
                    onSave(value.trim())
                },
                enabled = value.isNotBlank(),
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        text = {
            OutlinedTextField(
                value = value,
                onValueChange = { value = it },
                label = { Text(label) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
                colors = fieldColors(),
            )
        },
    )
}

/** Current password, then the new one twice; Change is enabled once both new entries agree. */
@Composable
private fun PasswordDialog(onDismiss: () -> Unit, onChange: (String, String) -> Unit) {
    // The three fields hold the current password, the new password and its repeat.
    var current by remember { mutableStateOf("") }
    var next by remember { mutableStateOf("") }
    var again by remember { mutableStateOf("") }
    // Change calls onChange before onDismiss, and unlike TextEntryDialog it does not trim. It
    // needs non-empty current and new entries and an exact match, e.g. "abc" against "abd" keeps
    // it disabled.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onChange(current, next)
                    onDismiss()
                },
                enabled = current.isNotEmpty() && next.isNotEmpty() && next == again,
            ) { Text("Change") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Change password") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each Triple holds a label, the field's value and its setter. One loop then draws
                // three masked fields with a password keyboard.
                listOf(
                    Triple("Current password", current) { v: String -> current = v },
                    Triple("New password", next) { v: String -> next = v },
                    Triple("Repeat new password", again) { v: String -> again = v },
                ).forEach { (label, value, onValue) ->
                    OutlinedTextField(
                        value = value,
                        onValueChange = onValue,
                        label = { Text(label) },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        colors = fieldColors(),
                    )
                }
            }
        },
    )
}

/** The user's own link as a QR code (its https form) with the link under it, shared as plain text. */
@Composable
private fun ProfileLinkDialog(yahooId: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The text and the shared link both use this https form. The QR is encoded from qrPayload,
    // which is computed separately.
    val link = ProfileShareLink.httpsUrl(yahooId)
    // Encoded at size 512 and remembered per yahooId, so it is not rebuilt on each recomposition.
    // A null result means no image is drawn.
    val qr = remember(yahooId) { ProfileShareLink.encodeQrBitmap(ProfileShareLink.qrPayload(yahooId), 512)?.asImageBitmap() }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val send = Intent(Intent.ACTION_SEND).apply {
                    // Shares the link as plain text through a chooser, and the dialog stays open
                    // afterwards.
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, link)
                }
                context.startActivity(Intent.createChooser(send, "Share profile"))
            }) { Text("Share") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                qr?.let { Image(it, contentDescription = "Profile QR code", modifier = Modifier.size(220.dp)) }
                Spacer(Modifier.height(8.dp))
                // The link text is shown even when no QR image could be made.
                Text(link)
            }
        },
    )
}

@Composable
private fun ConfirmDialog(title: String, text: String, confirm: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // The confirm button closes the dialog first, then runs onConfirm. Cancel or an outside
    // dismiss only closes it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    onDismiss()
                    onConfirm()
                },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE53935)),
            ) { Text(confirm) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(title) },
        text = { Text(text) },
    )
}
