/*
 * Renders MemberItemsBuilder's items in a real LazyColumn on a Robolectric activity. It then reads
 * the order of rows from their positions on screen, not from the list the builder was given. Role
 * tags and online dots are tied to rows by comparing vertical centres.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.mutableStateOf
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.vallaria.messenger.nativeapp.data.RoomMember
import com.vallaria.messenger.nativeapp.data.RoomSummary
import com.vallaria.messenger.nativeapp.data.RoomUserPreview
import com.vallaria.messenger.nativeapp.ui.theme.LocalYoyoColors
import com.vallaria.messenger.nativeapp.ui.theme.YoyoTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** The room's member list: the owner, then the admins, then the members, each with its tag and online dot. */
@RunWith(AndroidJUnit4::class)
class MemberItemsBuilderTest {
    // The activity is built here, as the manifest names no plain ComponentActivity to launch.
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun ownerFirstThenAdminsThenMembersWithRoleTagsAndOnlineDots() {
        // As the server may send them: no order by role.
        val members = listOf(
            RoomMember(id = 4, yahooId = "dora", displayName = "Dora", status = "online"),
            RoomMember(id = 2, yahooId = "bob", displayName = "Bob", role = "admin", status = "away"),
            RoomMember(id = 3, yahooId = "cid", displayName = "Cid"),
            RoomMember(id = 1, yahooId = "ann", displayName = "Ann", role = "owner", isOwner = true, status = "online"),
            RoomMember(id = 5, yahooId = "eve", displayName = "Eve", role = "admin"),
        )
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            YoyoTheme {
                LazyColumn(
                    content = MemberItemsBuilder(
                        members, myUserId = 9, canManage = false, room = RoomSummary(id = 7, name = "Lobby"),
                        onClearAddContactState = {}, showMembers = mutableStateOf(true),
                        profileUser = mutableStateOf<RoomUserPreview?>(null), palette = LocalYoyoColors.current,
                        memberMenuId = mutableStateOf<Int?>(null), onSetMemberRole = { _, _ -> }, onKickMember = {},
                    ),
                )
            }
        }

        // These are the row centres in the expected order: Ann, Bob, Eve, Dora, Cid. The list is
        // already sorted only if the names appear top to bottom in exactly that order.
        val rows = listOf("Ann", "Bob", "Eve", "Dora", "Cid").map { centreY(compose.onNodeWithText(it).fetchSemanticsNode()) }
        assertEquals("rows top to bottom", rows.sorted(), rows)

        // Each tag and dot sits on the row of the member it belongs to.
        fun rowOf(node: SemanticsNode) = rows.indexOfFirst { kotlin.math.abs(it - centreY(node)) < 2f }
        // rowOf gives a node the index of the row whose centre lies within 2 px of its own, or -1
        // if none does. So a single Owner tag on Ann's row yields [0].
        val owner = compose.onAllNodesWithText("Owner").fetchSemanticsNodes().map(::rowOf)
        val admins = compose.onAllNodesWithText("Admin").fetchSemanticsNodes().map(::rowOf)
        val online = compose.onAllNodesWithContentDescription("Online").fetchSemanticsNodes().map(::rowOf)
        val offline = compose.onAllNodesWithContentDescription("Offline").fetchSemanticsNodes().map(::rowOf)
        assertEquals(listOf(0), owner)
        // Bob and Eve have the admin role and sit on rows 1 and 2. The indices are sorted because
        // the order in which nodes are fetched is not part of what is checked.
        assertEquals(listOf(1, 2), admins.sorted())
        // Ann (online), Bob (away) and Dora (online) show Online on rows 0, 1 and 3. Eve and Cid
        // send no status and show Offline on rows 2 and 4. Here, away counts as online.
        assertEquals(listOf(0, 1, 3), online.sorted())
        assertEquals(listOf(2, 4), offline.sorted())
    }

    /**
     * Root coordinates put every row on one scale, whatever the list's own offset.
     */
    private fun centreY(node: SemanticsNode): Float = node.boundsInRoot.center.y
}
