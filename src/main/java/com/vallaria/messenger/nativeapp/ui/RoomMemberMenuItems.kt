/*
 * Builds one member's menu entries from two permission flags and reports choices through callbacks
 * that receive member.id, with memberMenuId as state shared with whoever shows the menu.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.RoomMember

// Entries of a room member's dropdown menu: promote/demote and kick; each closes the menu first
private class RoomMemberMenuItems(
    private val canPromote: Boolean,
    private val member: RoomMember,
    private val onSetMemberRole: (Int, String) -> Unit,
    private val canKick: Boolean,
    private val onKickMember: (Int) -> Unit,
    private val memberMenuId: MutableState<Int?>
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope
    ) {
        // Role entries appear only when canPromote is true, and then exactly one of the two shows.
        if (canPromote) {
            // The role string picks the toggle: "admin" offers demotion to "member", and any other
            // role, including an unknown one, offers promotion to "admin".
            if (member.role == "admin") {
                DropdownMenuItem(
                    text = { Text("Remove admin") },
                    onClick = {
                        memberMenuId.value = null
                        onSetMemberRole(member.id, "member")
                    }
                )
            } else {
                DropdownMenuItem(
                    text = { Text("Make admin") },
                    onClick = {
                        memberMenuId.value = null
                        onSetMemberRole(member.id, "admin")
                    }
                )
            }
        }
        // Kick does not depend on canPromote, so with both flags false nothing renders and the
        // menu is empty.
        if (canKick) {
            DropdownMenuItem(
                text = { Text("Kick") },
                onClick = {
                    memberMenuId.value = null
                    onKickMember(member.id)
                }
            )
        }
    }
}
