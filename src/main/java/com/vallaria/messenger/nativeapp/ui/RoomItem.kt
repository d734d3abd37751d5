/*
 * Draws one room as a card row with an icon or name avatar, a title line, a one-line subtitle and
 * a trailing status element. Membership or ownership decides both whether the row is tappable and
 * which trailing element appears. The row never changes state itself and only calls the caller's
 * two callbacks on taps. For a public room the visitor hasn't entered, the row tap and the Join
 * button both call onOpenRoom.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vallaria.messenger.nativeapp.data.MediaUrl
import com.vallaria.messenger.nativeapp.data.RoomSummary
import com.vallaria.messenger.nativeapp.ui.theme.LocalYoyoColors
import com.vallaria.messenger.nativeapp.ui.theme.YAvatar

/**
 * One room in the Rooms tab. Members and owners open the room with a tap. Others see the room's
 * door: a public room opens (joining it), a private one offers "Request" until a request is
 * pending.
 */
@Composable
fun RoomItem(
    summary: RoomSummary,
    onOpenRoom: () -> Unit,
    onRequestJoin: () -> Unit,
) {
    val yc = LocalYoyoColors.current
    // Ownership alone counts as inside, even when isMember is false.
    val inside = summary.isMember || summary.isOwner
    // A private room stays closed to non-members; a tap does nothing there but the button asks.
    val canOpen = inside || !summary.isPrivate
    // Clickable comes after clip and background, so the tap ripple is clipped to the rounded
    // corners. Padding comes after clickable, so the padded area also takes taps.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(yc.card)
            .then(if (canOpen) Modifier.clickable(onClick = onOpenRoom) else Modifier)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When resolve yields null, the name-based avatar is drawn at the same 44dp size, so the
        // row keeps its height.
        val icon = MediaUrl.resolve(summary.iconUrl)
        if (icon != null) {
            YoyoAsyncImage(
                model = icon,
                contentDescription = null,
                modifier = Modifier.size(44.dp).clip(CircleShape),
            )
        } else {
            YAvatar(summary.name, Modifier.size(44.dp))
        }
        Spacer(Modifier.width(12.dp))
        // The weight keeps the trailing badge or button pinned to the row's end.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (summary.isPrivate) {
                    Icon(Icons.Default.Lock, null, Modifier.size(14.dp), tint = yc.textSecondary)
                    Spacer(Modifier.width(4.dp))
                }
                Text(
                    summary.name,
                    color = yc.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Blank parts are dropped so no stray separators appear: category "Music", 12 members
            // and an empty description give "Music · 12 members". The member count part is never
            // blank, so it always shows.
            Text(
                listOf(summary.category, "${summary.memberCount} members", summary.description)
                    .filter { it.isNotBlank() }
                    .joinToString(" · "),
                color = yc.textSecondary,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        when {
            // The first matching branch wins. A member with 3 unread sees a badge reading 3, and a
            // member with 0 unread sees nothing.
            inside && summary.unreadCount > 0 -> Badge { Text(summary.unreadCount.toString()) }
            inside -> Unit
            // joinPending is checked before isPrivate, so a private room with a pending request
            // shows the "Requested" label instead of a button.
            summary.joinPending -> Text("Requested", color = yc.textSecondary, fontSize = 12.sp)
            summary.isPrivate -> TextButton(onClick = onRequestJoin) { Text("Request") }
            else -> TextButton(onClick = onOpenRoom) { Text("Join") }
        }
    }
}
