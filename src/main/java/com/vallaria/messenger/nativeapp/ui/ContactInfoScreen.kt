/*
 * Renders a contact's profile screen: a header with avatar, name, id and presence, then call,
 * share, wallpaper and remove actions, then a three-tab pane of images, files and links pulled
 * from the conversation's messages. Every action is handed to a caller callback. The screen itself
 * keeps only local UI state: the selected tab, a full-screen preview URL and whether the share
 * picker is open. Tapping the avatar or any grid image sets the preview URL, which opens a black
 * full-screen dialog, and clearing it closes the dialog. Links are found with URL_REGEX and opened
 * through an ACTION_VIEW intent.
 */
package com.vallaria.messenger.nativeapp.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.vallaria.messenger.nativeapp.data.CallKind
import com.vallaria.messenger.nativeapp.data.ChatMessage
import com.vallaria.messenger.nativeapp.data.ContactBuddy
import com.vallaria.messenger.nativeapp.ui.theme.LocalYoyoColors
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurple
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurpleSoft
import com.vallaria.messenger.nativeapp.ui.theme.YoyoTextSecondary
import com.vallaria.messenger.nativeapp.ui.theme.yoyoScreenBackground

@Composable
fun ContactInfoScreen(
    buddy: ContactBuddy,
    myUserId: Int? = null,
    messages: List<ChatMessage>,
    contacts: List<ContactBuddy> = emptyList(),
    onBack: () -> Unit,
    onCall: (CallKind) -> Unit,
    onShareTo: (ContactBuddy) -> Unit = {},
    onSearch: (String) -> Unit = {},
    onRemoveContact: () -> Unit = {},
    onOpenWallpaper: () -> Unit = {}
) {
    val c = LocalYoyoColors.current
    // When buddy.isSelf(myUserId) holds, the audio and video buttons are hidden and the remove
    // button's label changes. Sharing and wallpaper stay available either way.
    val isSelf = buddy.isSelf(myUserId)
    var tab by remember { mutableIntStateOf(0) }
    var previewUrl by remember { mutableStateOf<String?>(null) }
    var showSharePicker by remember { mutableStateOf(false) }
    val ctx = LocalContext.current
    // Keyed on messages, so this filter reruns only when the messages argument changes, not on
    // every tab switch or dialog toggle.
    val media = remember(messages) {
        messages.filter { it.isImage || it.isFile || it.isVoice }
    }
    // These two are recomputed on each recomposition, but they only scan the already narrowed
    // media list.
    val images = media.filter { it.isImage }
    // Audio attachments are excluded from the files tab
    val files = media.filter { it.isFile && !it.isVoice && it.fileMeta()?.isAudio != true }
    val links = remember(messages) {
        messages.filter { !it.isDeleted && URL_REGEX.containsMatchIn(it.body) }
    }

    Column(Modifier.fillMaxSize().yoyoScreenBackground()) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = c.textPrimary)
            }
            Text("Contact info", color = c.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Column(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            val avatarUrl = buddy.resolvedAvatarUrl()
            // With no avatar URL, a purple circle shows the first letter of the display name, and
            // it cannot be tapped for a preview.
            if (avatarUrl != null) {
                AsyncImage(
                    model = avatarUrl,
                    contentDescription = null,
                    modifier = Modifier.size(96.dp).clip(CircleShape).clickable { previewUrl = avatarUrl },
                    contentScale = ContentScale.Crop
                )
            } else {
                Box(
                    Modifier.size(96.dp).clip(CircleShape).background(YoyoPurpleSoft),
                    contentAlignment = Alignment.Center
                ) {
                    // take(1) on an empty display name yields an empty string, so the circle is
                    // then left blank.
                    Text(
                        buddy.displayName.take(1).uppercase(),
                        color = Color.White,
                        fontSize = 36.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            Text(buddy.displayName, color = c.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text(buddy.yahooId, color = c.textSecondary)
            Text(buddy.presenceLabel, color = Color(buddy.presenceColorArgb), fontSize = 13.sp)
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                if (!isSelf) {
                    Button(onClick = { onCall(CallKind.AUDIO) }, colors = ButtonDefaults.buttonColors(containerColor = YoyoPurple)) {
                        Icon(Icons.Default.Call, null)
                        Spacer(Modifier.width(4.dp))
                        Text("Audio")
                    }
                    Button(onClick = { onCall(CallKind.VIDEO) }, colors = ButtonDefaults.buttonColors(containerColor = YoyoPurple)) {
                        Icon(Icons.Default.Videocam, null)
                        Spacer(Modifier.width(4.dp))
                        Text("Video")
                    }
                }
                // Opening the picker only flips local state. The recipient list is built when the
                // dialog below composes.
                IconButton(onClick = { showSharePicker = true }) {
                    Icon(Icons.Default.Share, null, tint = c.textPrimary)
                }
            }
            Spacer(Modifier.height(12.dp))
            TextButton(onClick = onOpenWallpaper) {
                Icon(Icons.Default.Wallpaper, null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text("Chat wallpaper")
            }
            // The callback fires straight from the tap. No confirmation is asked on this screen.
            TextButton(onClick = onRemoveContact) {
                Text(
                    if (isSelf) "Remove notes to self" else "Delete contact",
                    color = Color(0xFFFF6B6B)
                )
            }
        }
        ScrollableTabRow(selectedTabIndex = tab, containerColor = Color.Transparent, edgePadding = 12.dp) {
            // The list order has to match the when branches below: index 0 is Media, 1 is Files,
            // and anything else falls to Links.
            listOf("Media", "Files", "Links").forEachIndexed { i, t ->
                Tab(selected = tab == i, onClick = { tab = i }, text = { Text(t) })
            }
        }
        when (tab) {
            // A fixed three-column grid. Each message body is passed to MessageImage as the image
            // source, and a tap on an image routes its value into previewUrl.
            0 -> LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                contentPadding = PaddingValues(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                items(images) { m ->
                    MessageImage(m.body, onImageClick = { previewUrl = it })
                }
            }
            1 -> Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // File entries are plain text with no click action. The file name comes from
                // fileMeta(), or "File" when there is none.
                files.forEach { m ->
                    Text("📎 " + (m.fileMeta()?.name ?: "File"), color = Color.White)
                }
                if (files.isEmpty()) Text("No files", color = YoyoTextSecondary)
            }
            else -> Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                links.forEach { m ->
                    val url = URL_REGEX.find(m.body)?.value ?: m.body
                    Text(
                        url,
                        color = Color(0xFF90CAF9),
                        maxLines = 2,
                        modifier = Modifier.fillMaxWidth().clickable {
                            val navUrl = when {
                                url.startsWith("http://", true) || url.startsWith("https://", true) -> url
                                url.startsWith("www.", true) -> "https://$url"
                                else -> "https://$url"
                            }
                            // Any exception from startActivity, such as no installed app handling
                            // the URI, is caught and dropped, so the tap simply does nothing.
                            runCatching {
                                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(navUrl)))
                            }
                        }.padding(vertical = 6.dp)
                    )
                }
                if (links.isEmpty()) Text("No links", color = YoyoTextSecondary)
            }
        }
    }
    if (showSharePicker) {
        // The contact being shared is left out, as is anyone blocked in either direction. The
        // filter runs only while the dialog is showing.
        val recipients = contacts.filter { it.id != buddy.id && !it.isBlockedEitherWay() }
        // Cancel in the confirm slot is the dialog's only button. Picking a recipient is the sole
        // way to send.
        AlertDialog(
            onDismissRequest = { showSharePicker = false },
            confirmButton = { TextButton(onClick = { showSharePicker = false }) { Text("Cancel") } },
            title = { Text("Share ${buddy.displayName} to") },
            text = {
                if (recipients.isEmpty()) {
                    Text("No contacts to share with", color = YoyoTextSecondary)
                } else {
                    LazyColumn {
                        items(recipients) { target ->
                            Text(
                                target.displayName,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // The callback runs before the dialog is closed, and the
                                        // picker offers one recipient per open.
                                        onShareTo(target)
                                        showSharePicker = false
                                    }
                                    .padding(12.dp)
                            )
                        }
                    }
                }
            }
        )
    }
    // The dialog shows whenever previewUrl is non-null. Turning off the platform default width
    // lets the black backdrop fill the whole screen.
    previewUrl?.let { url ->
        Dialog(
            onDismissRequest = { previewUrl = null },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            // A tap anywhere on the backdrop or the image clears the preview, the same as the
            // close button or a dismiss request.
            Box(
                Modifier.fillMaxSize().background(Color.Black).clickable { previewUrl = null }
            ) {
                AsyncImage(
                    model = url,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize().padding(8.dp),
                    contentScale = ContentScale.Fit
                )
                // The close button sits over the top-end corner of the image, and its own click
                // also clears previewUrl.
                IconButton(onClick = { previewUrl = null }, modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)) {
                    Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White)
                }
            }
        }
    }
}

internal val URL_REGEX = Regex("(https?://\\S+)|(www\\.\\S+)", RegexOption.IGNORE_CASE)
