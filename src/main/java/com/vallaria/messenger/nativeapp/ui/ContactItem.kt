/*
 * Draws one chat-list row. Its only state is the menuOpen flag, which a long press sets and every
 * menu path clears. The caller's per-chat callbacks are never called from the menu directly: each
 * is wrapped, together with menuOpen, in a ContactItem…Action object. The pin, mute and archive
 * captions come from ContactItem…Label objects built from the buddy. isSelf, derived from userId,
 * decides both the name suffix and which menu entries exist.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Badge
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vallaria.messenger.nativeapp.data.ContactListItem
import com.vallaria.messenger.nativeapp.ui.theme.LocalYoyoColors
import com.vallaria.messenger.nativeapp.ui.theme.YAvatar

/**
 * One chat in the chat list: avatar with presence dot, name, last preview and unread count. A tap
 * opens the chat; a long press opens the menu (pin, mute, archive, unfriend, block or unblock).
 * The user's own entry ([userId]) is the notes-to-self chat and offers no unfriend or block.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ContactItem(
    item: ContactListItem,
    userId: Int?,
    onOpenChat: () -> Unit,
    onTogglePin: () -> Unit,
    onUnmute: () -> Unit,
    onToggleArchive: () -> Unit,
    onUnfriend: () -> Unit,
    onBlock: () -> Unit,
    onUnblock: () -> Unit,
) {
    val yc = LocalYoyoColors.current
    val buddy = item.buddy
    // Computed once per composition. The same flag adds the "(you)" suffix and removes the
    // unfriend and block entries, so the two always agree.
    val isSelf = buddy.isSelf(userId)
    // Remembered per row, so each row's menu opens and closes on its own. It survives
    // recomposition but starts closed again if the row leaves composition.
    val menuOpen = remember { mutableStateOf(false) }
    // The outer Box is the anchor the DropdownMenu positions against, so the menu opens over this
    // row.
    Box {
        // Modifier order matters here. clip comes before background and the click handler, so the
        // card and its ripple share the rounded shape. padding comes last, so the touch area
        // covers the padded edge too. A tap calls onOpenChat directly; a long press only sets
        // menuOpen.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(yc.card)
                .combinedClickable(onClick = onOpenChat, onLongClick = { menuOpen.value = true })
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box {
                val avatarUrl = buddy.resolvedAvatarUrl()
                // A null URL falls back to YAvatar drawn from the display name at the same 48 dp,
                // so rows with and without a photo keep one height.
                if (avatarUrl != null) {
                    YoyoAsyncImage(
                        model = avatarUrl,
                        contentDescription = null,
                        modifier = Modifier.size(48.dp).clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    YAvatar(buddy.displayName, Modifier.size(48.dp))
                }
                // The presence dot sits on the avatar's bottom-end corner. Its 2 dp border uses
                // the card colour, so the dot looks cut out of the avatar against the row.
                // presenceColorArgb is read by Color(Int) as a packed ARGB value.
                Box(
                    Modifier
                        .align(Alignment.BottomEnd)
                        .size(12.dp)
                        .clip(CircleShape)
                        .background(Color(buddy.presenceColorArgb))
                        .border(2.dp, yc.card, CircleShape),
                )
            }
            Spacer(Modifier.width(12.dp))
            // The weight keeps the badge and the state icons at the row's end.
            Column(Modifier.weight(1f)) {
                // An unread count above zero makes the name bold; otherwise it stays semibold.
                Text(
                    if (isSelf) "${buddy.displayName} (you)" else buddy.displayName,
                    color = yc.textPrimary,
                    fontWeight = if (item.unreadCount > 0) FontWeight.Bold else FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The last message when there is one, else the presence line.
                Text(
                    item.lastPreview?.takeIf { it.isNotBlank() } ?: buddy.presenceLabel,
                    color = yc.textSecondary,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // pinned and muted are nullable, so == true treats null like false and shows no icon.
            if (buddy.pinned == true) {
                Icon(Icons.Default.PushPin, "Pinned", Modifier.size(16.dp), tint = yc.textSecondary)
            }
            if (buddy.muted == true) {
                Icon(Icons.Default.NotificationsOff, "Muted", Modifier.size(16.dp), tint = yc.textSecondary)
            }
            // A count of zero or below shows neither the spacer nor the badge.
            if (item.unreadCount > 0) {
                Spacer(Modifier.width(6.dp))
                Badge { Text(item.unreadCount.toString()) }
            }
        }
        DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
            // Each action is remembered with its callback as the key, so a new wrapper is built
            // only when the caller passes a different lambda. The captions are rebuilt on every
            // composition from the current buddy.
            DropdownMenuItem(
                text = { ContactItemPinLabel(buddy)() },
                onClick = remember(onTogglePin) { ContactItemTogglePinAction(onTogglePin, menuOpen) },
            )
            // This entry is wired to onUnmute only; ContactItem takes no callback that mutes.
            DropdownMenuItem(
                text = { ContactItemMuteLabel(buddy)() },
                onClick = remember(onUnmute) { ContactItemMuteAction(onUnmute, menuOpen) },
            )
            DropdownMenuItem(
                text = { ContactItemArchiveLabel(buddy)() },
                onClick = remember(onToggleArchive) { ContactItemToggleArchiveAction(onToggleArchive, menuOpen) },
            )
            // Hidden for the user's own entry, so the notes-to-self chat can never be unfriended
            // or blocked from this menu.
            if (!isSelf) {
                DropdownMenuItem(
                    text = { Text("Unfriend") },
                    onClick = remember(onUnfriend) { ContactItemUnfriendAction(onUnfriend, menuOpen) },
                )
                // Only a block made by this user can be lifted here; the peer's block is theirs.
                if (buddy.blocked == true) {
                    // A null or false blocked value counts as not blocked, and the Block entry is
                    // offered instead.
                    DropdownMenuItem(
                        text = { Text("Unblock") },
                        onClick = remember(onUnblock) { ContactItemUnblockAction(onUnblock, menuOpen) },
                    )
                } else {
                    DropdownMenuItem(
                        text = { Text("Block", color = Color(0xFFFF6B6B)) },
                        onClick = remember(onBlock) { ContactItemBlockAction(onBlock, menuOpen) },
                    )
                }
            }
        }
    }
}
