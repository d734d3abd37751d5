/*
 * Renders the call history as a Compose screen. CallsScreen draws a header, then either an
 * empty-state message or a lazy list, and passes each CallLogItem to the private CallLogRow. The
 * row lambdas close over that item's peer, so a tap goes back to the caller's onOpenChat or
 * onCall. CallLogRow works out an icon and tint from the call's outcome and direction, an avatar
 * from the peer, and whether a call-back button belongs. No state is kept here: everything comes
 * from the calls list and the palette read from LocalYoyoColors.
 */
package com.vallaria.messenger.nativeapp.ui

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.CallMade
import androidx.compose.material.icons.filled.CallReceived
import androidx.compose.material.icons.filled.PhoneMissed
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.vallaria.messenger.nativeapp.data.CallKind
import com.vallaria.messenger.nativeapp.data.CallLogItem
import com.vallaria.messenger.nativeapp.data.ContactBuddy
import com.vallaria.messenger.nativeapp.ui.theme.LocalYoyoColors
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurpleSoft
import com.vallaria.messenger.nativeapp.ui.theme.yoyoScreenBackground

/**
 * The "Calls" tab: a row per call event.
 * Tapping a row opens that chat; the trailing call button calls the peer back. Clear empties the
 * log.
 */
@Composable
fun CallsScreen(
    calls: List<CallLogItem>,
    onCall: (ContactBuddy, CallKind) -> Unit,
    onOpenChat: (ContactBuddy) -> Unit,
    onClear: () -> Unit = {},
) {
    val palette = LocalYoyoColors.current
    Box(Modifier
        .fillMaxSize()
        .yoyoScreenBackground()) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Calls", color = palette.textPrimary, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                // Clear appears only when there is at least one entry, so onClear is never offered
                // for an empty log.
                if (calls.isNotEmpty()) {
                    TextButton(onClick = onClear) { Text("Clear", color = palette.textSecondary) }
                }
            }
            // An empty list replaces the whole list area with a centred message, and no LazyColumn
            // is composed.
            if (calls.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("No call history yet", color = palette.textSecondary)
                }
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Rows are keyed by messageId, which keeps each row's identity when entries
                    // are added or removed. LazyColumn requires unique keys, so two items sharing
                    // a messageId would fail. The call-back uses CallKind.from on the logged
                    // callType, so a video call is returned as the same kind.
                    items(calls, key = { it.messageId }) { item ->
                        CallLogRow(
                            item = item,
                            onClick = { onOpenChat(item.peer) },
                            onCallBack = { onCall(item.peer, CallKind.from(item.meta.callType)) },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun CallLogRow(item: CallLogItem, onClick: () -> Unit, onCallBack: () -> Unit) {
    val palette = LocalYoyoColors.current
    val meta = item.meta
    // The outcome is lowercased before matching, so "Answered" and "ANSWERED" both count as
    // answered. An answered call shows an outgoing arrow when item.mine is true and an incoming
    // arrow otherwise, both green. Any outcome other than answered or declined falls to the red
    // missed icon, including an empty string.
    val icon: Pair<ImageVector, Color> = when (meta.outcome.lowercase()) {
        "answered" -> if (item.mine) {
            Icons.Default.CallMade to Color(0xFF81C784)   // outgoing
        } else {
            Icons.Default.CallReceived to Color(0xFF81C784)   // incoming
        }
        "declined" -> Icons.Default.CallEnd to Color(0xFFFFB74D)
        else -> Icons.Default.PhoneMissed to Color(0xFFE57373)
    }
    // The label text comes from meta and depends on whether the user placed the call and on their
    // own id.
    val title = meta.title(mine = item.mine, myUserId = item.myUserId)
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(palette.card)
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Avatar — profile picture when set, initial fallback otherwise.
        val callAvatarUrl = item.peer.resolvedAvatarUrl()
        // A null avatar URL switches to a coloured circle showing the peer's initial.
        if (callAvatarUrl != null) {
            AsyncImage(
                model = callAvatarUrl,
                contentDescription = null,
                modifier = Modifier.size(48.dp).clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        } else {
            Box(
                Modifier.size(48.dp).clip(CircleShape).background(YoyoPurpleSoft),
                contentAlignment = Alignment.Center,
            ) {
                // take(1) on an empty displayName yields an empty string, so the circle is then
                // blank instead of failing.
                Text(
                    item.peer.displayName.take(1).uppercase(),
                    color = palette.textOnPurple,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) lets the name column take all the leftover width, which keeps the video icon
        // and call button at the row's right edge.
        Column(Modifier.weight(1f)) {
            Text(
                item.peer.displayName,
                color = palette.textPrimary,
                fontWeight = FontWeight.SemiBold,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(icon.first, null, Modifier.size(14.dp), tint = icon.second)
                Spacer(Modifier.width(4.dp))
                Text(title, color = palette.textSecondary, fontSize = 12.sp)
                // The subtitle is appended after a separator only when subtitle() returns
                // non-null. Otherwise the line ends at the title.
                meta.subtitle()?.let {
                    Text(" · $it", color = palette.textSecondary, fontSize = 12.sp)
                }
            }
        }
        // Video calls get an extra camera icon just before the call-back button.
        if (meta.isVideo) {
            Icon(
                Icons.Default.Videocam, null, Modifier.size(18.dp), tint = palette.textSecondary,
            )
            Spacer(Modifier.width(4.dp))
        }
        // Call back — not offered for calls with oneself.
        val selfEntry = item.myUserId != null && item.peer.id == item.myUserId
        // selfEntry is false whenever myUserId is null, so the call-back button is still shown
        // when the user's own id is unknown.
        if (!selfEntry) {
            IconButton(onClick = onCallBack) {
                Icon(Icons.Default.Call, contentDescription = "Call back", tint = palette.textPrimary)
            }
        }
    }
}
