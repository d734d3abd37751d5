/*
 * Renders a room's member list into a lazy list, one row per member with an online dot, the name,
 * a role tag and, when the viewer may act on that member, an overflow menu to toggle admin or
 * remove them. MemberItemsBuilder is a function object that is given a LazyListScope, sorts the
 * members by role and emits one keyed row each. All UI state lives in MutableState holders passed
 * in from outside. memberMenuId names the one member whose menu is open, while showMembers and
 * profileUser switch the screen from the list to a profile. Menu actions call the supplied
 * callbacks and then close the menu.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.vallaria.messenger.nativeapp.data.RoomMember
import com.vallaria.messenger.nativeapp.data.RoomSummary
import com.vallaria.messenger.nativeapp.data.RoomUserPreview
import com.vallaria.messenger.nativeapp.ui.theme.LocalYoyoColors
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPalette

/**
 * Keeps no state of its own. Each invoke reads the member list and permission flags fixed at
 * construction, so changed members or rights only show through a new instance.
 */
internal class MemberItemsBuilder(
    private val members: List<RoomMember>,
    private val myUserId: Int?,
    private val canManage: Boolean,
    private val room: RoomSummary,
    private val onClearAddContactState: () -> Unit,
    private val showMembers: MutableState<Boolean>,
    private val profileUser: MutableState<RoomUserPreview?>,
    private val palette: YoyoPalette,
    private val memberMenuId: MutableState<Int?>,
    private val onSetMemberRole: (Int, String) -> Unit,
    private val onKickMember: (Int) -> Unit,
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        // Keys are member ids, so a row keeps its item state when the sort moves it. Compose
        // rejects duplicate keys, so members must not repeat an id.
        scope.items(
            members.sortedWith(memberRoleOrder),
            key = ::memberKeySelector,
        ) { member ->
            val isSelf = member.id == myUserId
            // Managers may act on other non-owners; only the room owner may act on admins.
            val canKickThis = canManage && !isSelf && !member.isOwner &&
                (room.isOwner || member.role == "member")
            // Only the room owner changes roles, and never their own or the owner's. For example,
            // an admin viewer (canManage true, room.isOwner false) looking at another admin gets
            // canKickThis false, because the role is not "member", and canChangeRole false, so
            // that row shows no menu.
            val canChangeRole = room.isOwner && !isSelf && !member.isOwner

            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Status is shown by colour alone, so the semantics description is what lets a
                // screen reader announce it.
                Box(
                    modifier = Modifier.size(10.dp).clip(CircleShape).background(
                        if (member.isOnline) Color(0xFF4CAF50) else Color(0xFF9E9E9E),
                    ).semantics { contentDescription = if (member.isOnline) "Online" else "Offline" },
                )
                Spacer(Modifier.width(8.dp))
                // weight(1f) lets the name take the spare width, which pushes the tag and menu to
                // the row's end. The viewer's own row gets no click handler, so it never opens a
                // profile.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .then(
                            if (!isSelf) Modifier.clickable {
                                openMemberProfile(member, onClearAddContactState, showMembers, profileUser)
                            } else Modifier,
                        ),
                ) {
                    Text(member.displayName, color = palette.textPrimary, fontSize = 14.sp)
                    if (isSelf) {
                        Text("You", color = LocalYoyoColors.current.textSecondary, fontSize = 11.sp)
                    }
                }
                // isOwner is tested first, so an owner whose role string is "admin" shows only the
                // Owner tag.
                if (member.isOwner) {
                    RoleTag("Owner")
                } else if (member.role == "admin") {
                    RoleTag("Admin")
                }

                // The button appears only when at least one action is allowed, so the menu never
                // opens empty.
                if (canKickThis || canChangeRole) {
                    Box {
                        IconButton(onClick = { openMemberMenu(member, memberMenuId) }) {
                            memberMenuIcon(palette)
                        }
                        // Every row compares against the same memberMenuId, so opening one menu
                        // closes any other, and at most one is open.
                        DropdownMenu(
                            expanded = member.id == memberMenuId.value,
                            onDismissRequest = { dismissMemberMenu(memberMenuId) },
                        ) {
                            memberMenuItems(canChangeRole, member, onSetMemberRole, canKickThis, onKickMember, memberMenuId)
                        }
                    }
                }
            }
        }
    }
}

/**
 * The owner first, then the admins, then the other members; the sort is stable, so each group keeps
 * the order the server sent.
 */
private val memberRoleOrder = compareBy<RoomMember>({ !it.isOwner }, { it.role != "admin" })

private fun memberKeySelector(member: RoomMember): Int = member.id

/**
 * Clears the add-contact state and hides the member list before setting the preview. The preview
 * copies only id, yahooId, displayName and avatarUrl from the member.
 */
private fun openMemberProfile(
    member: RoomMember,
    onClearAddContactState: () -> Unit,
    showMembers: MutableState<Boolean>,
    profileUser: MutableState<RoomUserPreview?>,
) {
    onClearAddContactState()
    showMembers.value = false
    profileUser.value = RoomUserPreview(
        id = member.id,
        yahooId = member.yahooId,
        displayName = member.displayName,
        avatarUrl = member.avatarUrl,
    )
}

private fun openMemberMenu(
    member: RoomMember,
    memberMenuId: MutableState<Int?>,
) {
    memberMenuId.value = member.id
}

/**
 * null means that no row's menu is open.
 */
private fun dismissMemberMenu(memberMenuId: MutableState<Int?>) {
    memberMenuId.value = null
}

@Composable
private fun memberMenuIcon(palette: YoyoPalette) {
    Icon(
        Icons.Rounded.MoreVert,
        contentDescription = "Manage member",
        tint = palette.textSecondary,
    )
}

@Composable
private fun memberMenuItems(
    canChangeRole: Boolean,
    member: RoomMember,
    onSetMemberRole: (Int, String) -> Unit,
    canKickThis: Boolean,
    onKickMember: (Int) -> Unit,
    memberMenuId: MutableState<Int?>,
) {
    if (canChangeRole) {
        // Toggles the role: "admin" becomes "member", and any other role becomes "admin". A member
        // with role "member" therefore sees "Make admin".
        val newRole = if (member.role == "admin") "member" else "admin"
        DropdownMenuItem(
            text = { Text(if (newRole == "admin") "Make admin" else "Remove admin", color = Color(0xFFFFB020)) },
            onClick = {
                onSetMemberRole(member.id, newRole)
                memberMenuId.value = null
            },
        )
    }
    // Both items can appear together. Each one clears memberMenuId right after its callback, so
    // the menu closes without waiting for the member data to change.
    if (canKickThis) {
        DropdownMenuItem(
            text = { Text("Remove member", color = Color(0xFFD94A56)) },
            onClick = {
                onKickMember(member.id)
                memberMenuId.value = null
            },
        )
    }
}
