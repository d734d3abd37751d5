/*
 * Renders the linked-devices screen: a header, a QR scan button that approves a browser pairing, a
 * refresh button, and a card for each LinkedDevice with rename and disconnect actions. The
 * composable does no server work itself. It keeps dialog state in four remembered values and
 * reports the user's choices through the callback parameters. A successful scan fills pendingQr,
 * which opens a naming dialog whose Confirm or Skip calls onApproveScan. The Rename and Disconnect
 * buttons set renameDevice or confirmRevoke, and each of those opens its own dialog. Two private
 * helpers at the end turn server time strings into a linked date and a relative last-seen label.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.vallaria.messenger.nativeapp.data.LinkedDevice
import com.vallaria.messenger.nativeapp.data.parseMessageEpoch
import com.vallaria.messenger.nativeapp.ui.theme.LocalYoyoColors
import com.vallaria.messenger.nativeapp.ui.theme.YCard
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurple
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurpleSoft
import com.vallaria.messenger.nativeapp.ui.theme.yoyoScreenBackground
import org.json.JSONObject
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun DevicesScreen(
    devices: List<LinkedDevice>,
    busy: Boolean,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onApproveScan: (String, String, String) -> Unit,
    onRenameDevice: (Int, String) -> Unit,
    onRevokeDevice: (Int) -> Unit,
) {
    val loziColors = LocalYoyoColors.current
    // A non-null value is the device waiting for disconnect confirmation, and it keeps that dialog
    // on screen until the value is cleared.
    val confirmRevoke = remember { mutableStateOf<LinkedDevice?>(null) }
    // A non-null value holds the session id and code from a valid scan, and it keeps the naming
    // dialog on screen.
    val pendingQr = remember { mutableStateOf<PendingQrLink?>(null) }
    // A non-null value is the device being renamed, and it opens the rename dialog.
    val renameDevice = remember { mutableStateOf<LinkedDevice?>(null) }
    // One text buffer serves both the naming dialog and the rename dialog. A new scan resets it to
    // empty, and the Rename button seeds it with the device's current name, so text from one
    // dialog does not carry into the other.
    val renameDraft = remember { mutableStateOf("") }

    // The scanned QR carries a JSON payload with the session id and pairing code.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val raw = result.contents ?: return@rememberLauncherForActivityResult
        // If the scanned text is not valid JSON, the exception is swallowed, and the scan is
        // ignored with no dialog or message.
        runCatching {
            val json = JSONObject(raw)
            // A missing key gives an empty string here, so an absent field and a blank field are
            // handled the same way.
            val sid = json.optString("sid", "").trim()
            val code = json.optString("code", "").trim()
            // Both values must be non-blank, or nothing happens. For example, {"sid":"abc"} with
            // no code opens no dialog.
            if (sid.isNotBlank() && code.isNotBlank()) {
                renameDraft.value = ""
                pendingQr.value = PendingQrLink(sid = sid, code = code)
            }
        }
    }

    // The Unit key makes this run once when the screen enters composition, not on each
    // recomposition, so the list loads on arrival.
    LaunchedEffect(Unit) { onRefresh() }

    // Tapping outside this dialog clears pendingQr without calling onApproveScan, so that pairing
    // is not approved. Only Confirm or Skip approves it. Confirm sends the trimmed draft, which
    // may be empty, and Skip always sends an empty name.
    if (pendingQr.value != null) {
        AlertDialog(
            onDismissRequest = { pendingQr.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        val pending = pendingQr.value ?: return@TextButton
                        onApproveScan(pending.sid, pending.code, renameDraft.value.trim())
                        pendingQr.value = null
                        renameDraft.value = ""
                    },
                ) { Text("Confirm") }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        val pending = pendingQr.value ?: return@TextButton
                        onApproveScan(pending.sid, pending.code, "")
                        pendingQr.value = null
                    },
                ) { Text("Skip") }
            },
            title = { Text("Name this device") },
            text = {
                Column {
                    Text(
                        "Give this browser a label you’ll recognize later.",
                        color = loziColors.textSecondary,
                        fontSize = 13.sp,
                    )
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(
                        value = renameDraft.value,
                        onValueChange = { renameDraft.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Name") },
                        placeholder = { Text("e.g. Work MacBook") },
                        singleLine = true,
                    )
                }
            },
        )
    }

    // Save sends the trimmed draft even when it is empty. Cancel and outside taps drop the edit
    // without calling onRenameDevice.
    if (renameDevice.value != null) {
        AlertDialog(
            onDismissRequest = { renameDevice.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        val dev = renameDevice.value ?: return@TextButton
                        onRenameDevice(dev.id, renameDraft.value.trim())
                        renameDevice.value = null
                    },
                ) { Text("Save") }
            },
            dismissButton = {
                TextButton(onClick = { renameDevice.value = null }) { Text("Cancel") }
            },
            title = { Text("Rename device") },
            text = {
                OutlinedTextField(
                    value = renameDraft.value,
                    onValueChange = { renameDraft.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Name") },
                    placeholder = { Text("Device name") },
                    singleLine = true,
                )
            },
        )
    }

    // onRevokeDevice runs only from the Disconnect button. Cancel and outside taps just clear the
    // pending device.
    if (confirmRevoke.value != null) {
        AlertDialog(
            onDismissRequest = { confirmRevoke.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        onRevokeDevice(confirmRevoke.value!!.id)
                        confirmRevoke.value = null
                    },
                ) { Text("Disconnect") }
            },
            dismissButton = {
                TextButton(onClick = { confirmRevoke.value = null }) { Text("Cancel") }
            },
            title = { Text("Disconnect device?") },
            text = { Text("Disconnect ${confirmRevoke.value!!.displayName}?") },
        )
    }

    // The main column is drawn after the dialog blocks. Each dialog appears on top while its state
    // value is non-null.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .yoyoScreenBackground()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = null,
                    tint = loziColors.textPrimary,
                )
            }
            Text(
                "Devices",
                color = loziColors.textPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(12.dp))
        Text(
            "Scan the QR shown on app.example/devices to approve a browser.",
            color = loziColors.textSecondary,
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Current device: This Android phone",
            color = loziColors.textPrimary,
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(12.dp))
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Each press builds a fresh ScanOptions limited to QR codes, with the beep off and
            // rotation allowed, then hands it to scanLauncher. The result comes back in the
            // callback above.
            Button(
                onClick = {
                    val options = ScanOptions().apply {
                        setDesiredBarcodeFormats("QR_CODE")
                        setPrompt("Scan YOYO Devices QR")
                        setBeepEnabled(false)
                        setOrientationLocked(false)
                        addExtra("MISSING_CAMERA_PERMISSION", true)
                    }
                    scanLauncher.launch(options)
                },
                colors = ButtonDefaults.buttonColors(containerColor = YoyoPurple),
            ) {
                Text("Scan QR")
            }
            Button(
                onClick = onRefresh,
                colors = ButtonDefaults.buttonColors(containerColor = YoyoPurpleSoft),
            ) {
                Text("Refresh")
            }
        }
        Spacer(Modifier.height(18.dp))
        // The spinner sits above the list rather than replacing it, so cards already loaded stay
        // visible during a refresh.
        if (busy) {
            CircularProgressIndicator(color = YoyoPurpleSoft)
            Spacer(Modifier.height(16.dp))
        }
        // The empty-state text appears only when loading has finished. While busy with no devices,
        // the else branch renders an empty LazyColumn under the spinner.
        if (devices.isEmpty() && !busy) {
            Text("No linked browsers yet", color = loziColors.textSecondary)
        } else {
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Each card's buttons capture their own device, so a tap sets the dialog state to
                // that exact LinkedDevice.
                items(devices) { device ->
                    YCard {
                        Column {
                            Text(
                                device.displayName,
                                fontWeight = FontWeight.Bold,
                                color = loziColors.textPrimary,
                            )
                            // The platform line and its spacer are left out entirely when the
                            // platform text is blank.
                            if (device.platform.isNotBlank()) {
                                Spacer(Modifier.height(2.dp))
                                Text(
                                    text = device.platform,
                                    color = loziColors.textSecondary,
                                    fontSize = 11.sp,
                                )
                            }
                            Spacer(Modifier.height(4.dp))
                            val last = device.lastSeenAt
                            // With no last-seen value, the card shows only the linked date, so the
                            // summary helper is never called with a missing value.
                            if (last.isNullOrBlank()) {
                                Text(
                                    "Linked ${device.createdAtLabel}",
                                    color = loziColors.textSecondary,
                                    fontSize = 12.sp,
                                )
                            } else {
                                Text(
                                    text = "Linked ${device.createdAtLabel} • Last seen ${devicePresenceSummary(last)}",
                                    color = loziColors.textSecondary,
                                    fontSize = 12.sp,
                                )
                            }
                            Spacer(Modifier.height(8.dp))
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                // The draft starts from the device's current name.
                                Button(
                                    onClick = {
                                        renameDevice.value = device
                                        renameDraft.value = device.displayName
                                    },
                                    modifier = Modifier.weight(1f),
                                    colors = ButtonDefaults.buttonColors(containerColor = YoyoPurpleSoft),
                                ) {
                                    Text("Rename")
                                }
                                // The two weight(1f) modifiers split the row's width equally
                                // between Rename and Disconnect.
                                Button(
                                    onClick = { confirmRevoke.value = device },
                                    modifier = Modifier.weight(1f),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = loziColors.textSecondary.copy(alpha = 0.35f),
                                    ),
                                ) {
                                    Text("Disconnect", color = loziColors.textPrimary)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** When the device was linked, as a local date ("12 Mar 2025"); "—" when the server sent none. */
private val LinkedDevice.createdAtLabel: String
    get() {
        // A result of zero or below is treated as "no time", so the card shows a dash instead of a
        // date near the epoch.
        val epoch = parseMessageEpoch(linkedAt)
        if (epoch <= 0L) return "—"
        // The date uses the phone's default time zone, so the same server time can show a
        // different day on phones set to different zones.
        return DateTimeFormatter.ofPattern("d MMM yyyy")
            .format(Instant.ofEpochMilli(epoch).atZone(ZoneId.systemDefault()))
    }

/**
 * How long ago the device was last seen: "just now", "5m ago", "3h ago" or "2d ago". An unreadable
 * time reads "unknown".
 */
private fun devicePresenceSummary(lastSeen: String): String {
    // A result of zero or below counts as unreadable. The age is measured from Instant.now(), so
    // the label reflects the time of the last recomposition.
    val epoch = parseMessageEpoch(lastSeen)
    if (epoch <= 0L) return "unknown"
    // A clock slightly ahead of ours reads as "just now" rather than a negative age.
    val mins = Duration.between(Instant.ofEpochMilli(epoch), Instant.now()).toMinutes().coerceAtLeast(0)
    // Each unit is found by whole-number division, which rounds down. For example, 59 minutes
    // gives "59m ago", 90 gives "1h ago", and 1500 gives "1d ago", because 1500 / 1440 = 1.
    return when {
        mins < 1L -> "just now"
        mins < 60L -> "${mins}m ago"
        // 1440 is the number of minutes in a day, so anything under 24 hours is shown in hours.
        mins < 1440L -> "${mins / 60}h ago"
        else -> "${mins / 1440}d ago"
    }
}
