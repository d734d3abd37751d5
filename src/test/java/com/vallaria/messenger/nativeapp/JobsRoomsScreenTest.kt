/*
 * Runs RootNav inside a bare ComponentActivity and clicks through the open room's menu as a user
 * would. The first test signs Gil in on an AppViewModel, creates and opens a room, and sends a
 * photo and a link. It then walks through the media gallery, the app lock and the wallpaper
 * picker. The second test types invitees while creating a room and toggles the room in and out of
 * My rooms. Between UI steps, both tests wait with waitFor on view model flows or on the server's
 * store, because socket answers arrive on the main looper.
 */
package com.vallaria.messenger.nativeapp

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasScrollAction
import androidx.test.core.app.ApplicationProvider
import com.vallaria.messenger.nativeapp.data.ChatWallpaperKind
import com.vallaria.messenger.nativeapp.data.ChatWallpaperPreset
import com.vallaria.messenger.nativeapp.data.ChatWallpaperScope
import com.vallaria.messenger.nativeapp.data.ChatWallpaperStore
import com.vallaria.messenger.nativeapp.data.SharedContentDraft
import com.vallaria.messenger.nativeapp.ui.RootNav
import com.vallaria.messenger.nativeapp.ui.theme.YoyoTheme
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The open room's menu in the app's screens (jobs 59 and 60), RootNav on a plain activity as in
 * ChatScreenJobsTest: a MainActivity of an earlier test may still act in the same sandbox.
 */
@RunWith(RobolectricTestRunner::class)
class JobsRoomsScreenTest {
    /**
     * The rule owns no activity; content comes from setContent on an activity built with
     * Robolectric.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<YoyoApp>()

    @After fun tearDown() {
        app.socket.disconnect()
    }

    /** Media grid → viewer and the Links list, hidden with a share by the app lock, then the wallpaper picker storing a preset for this room. */
    @Test fun roomMenuOpensTheMediaGalleryAndTheWallpaperPicker() {
        // The value is discarded; the line only makes sure StandInServer.server has been read
        // before the first request.
        StandInServer.server
        val tag = Random.nextInt(100_000, 999_999)
        val vm = AppViewModel(app)
        vm.register("gil$tag", "secret-1", "Gil")
        waitFor("Gil signed in") { vm.authenticated.value }
        // locked is read inside setContent, so changing it recomposes RootNav with the lock on or
        // off without rebuilding the activity.
        val locked = mutableStateOf(false)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { YoyoTheme { RootNav(vm, appLocked = locked.value) } }
        // The activity is already showing RootNav, so the menu taps later act on the room opened
        // through vm.
        vm.createRoom("Pier$tag", "", "", false, false)
        waitFor("the new room") { vm.roomsList.value.any { it.name == "Pier$tag" } }
        val room = vm.roomsList.value.first { it.name == "Pier$tag" }
        vm.openRoom(room)
        waitFor("the room joined") { vm.roomMembers.value.isNotEmpty() }
        vm.sendRoomImage(Random.nextBytes(4_000), "pier.jpg", "image/jpeg")
        vm.sendRoomMessage("the map: https://example.org/pier")
        // Only messages with an id above 0 are counted, the same check the other room tests use
        // for server-confirmed messages. A count of 2 means both the photo and the link came back.
        waitFor("the photo and the link sent") { vm.roomMessages.value.count { it.id > 0 } == 2 }

        openRoomMenu()
        rule.onNodeWithText("Media, files and links").performClick()
        rule.onNodeWithContentDescription("pier.jpg").performClick()
        // The viewer's close button is matched by the description "Закрыть", while the gallery's
        // own close button is matched by "Close" further down.
        rule.onNodeWithContentDescription("Закрыть").performClick()
        rule.onNodeWithText("Links").performClick()
        rule.onNodeWithText("https://example.org/pier").assertExists()
        // The app lock hides the gallery, and content shared into the app, with the rest.
        vm.stageSharedContent(SharedContentDraft(listOf("See you at 8")))
        rule.onNodeWithText("Share to Yoyo").assertExists()
        // Setting the flag makes RootNav recompose with the lock screen, which must hide both the
        // link list and the share surface.
        locked.value = true
        rule.onNodeWithText("Unlock").assertExists()
        rule.onNodeWithText("https://example.org/pier").assertDoesNotExist()
        rule.onNodeWithText("Share to Yoyo").assertDoesNotExist()
        locked.value = false
        // The lock is lifted and the draft dropped, so neither covers the screens used in the
        // wallpaper steps.
        vm.clearPendingSharedContent()
        rule.onNodeWithContentDescription("Close").performClick()

        openRoomMenu()
        rule.onNodeWithText("Wallpaper").performClick()
        // The last preset may need scrolling to reach, hence performScrollToNode on the scrollable
        // list before the click.
        val preset = ChatWallpaperPreset.All.last()
        // A card's text is the preset's two titles joined by a space.
        val card = hasText("${preset.title} ${preset.titleAr}")
        rule.onNode(hasScrollAction()).performScrollToNode(card)
        rule.onNode(card).performClick()
        // This waits for the click's effects to settle before the store is read directly.
        rule.waitForIdle()
        // The choice is stored per room, under a Room scope keyed by room.id.
        assertEquals(ChatWallpaperKind.Preset(preset.id), ChatWallpaperStore.get(app).kind(ChatWallpaperScope.Room(room.id)))
    }

    /** Jobs 53 and 57 on the Rooms tab: two invitees typed at creation become members; a room hidden from "My rooms" comes back when shown again. */
    @Test fun aRoomGetsItsTypedInviteesAndLeavesMyRoomsWhileHidden() {
        // JobsPhones gives Bob and Cy phones of their own; close() in finally disconnects them and
        // the app's socket even if an assertion fails.
        val phones = JobsPhones(app)
        val vm = AppViewModel(app)
        try {
            phones.signIn(vm, "Gil")
            val invited = listOf(phones.other("Bob"), phones.other("Cy"))
            Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { YoyoTheme { RootNav(vm) } }
            val name = "Quay${Random.nextInt(100_000, 999_999)}"
            rule.onNodeWithText("Rooms").performClick()
            rule.onNodeWithContentDescription("Create room").performClick()
            rule.onNodeWithText("Name").performTextInput(name)
            // The ids are typed as one comma-and-space separated line, for example "bob123,
            // cy456".
            rule.onNodeWithText("Invite (Yahoo IDs, optional)").performTextInput(invited.joinToString(", ") { it.user.yahooId })
            rule.onNodeWithText("Create").performClick()
            waitFor("the new room") { vm.roomsList.value.any { it.name == name } }
            val room = vm.roomsList.value.first { it.name == name }
            val store = StandInServer.server.store
            // The server's room is read under the store's lock. Its member keys are user ids, so
            // both invitees' ids must be present.
            waitFor("both invitees in") { synchronized(store) { store.rooms.getValue(room.id).members.keys.containsAll(invited.map { it.user.id }) } }

            // This toggles "Show in my rooms" and reports whether the room's name is on screen
            // after the list reloads. The first call hides the room (false) and the second shows
            // it again (true).
            fun showInMyRooms(): Boolean {
                vm.openRoom(vm.roomsList.value.first { it.id == room.id })
                waitFor("the room open") { vm.roomMembers.value.isNotEmpty() }
                openRoomMenu()
                rule.onNodeWithText("Show in my rooms").performClick()
                // The room's isHidden flag after the click is the value the reloaded list must
                // reach before the screen is checked.
                val hidden = vm.currentRoom.value!!.isHidden
                vm.closeRoomChat()
                waitFor("my rooms reloaded") { vm.roomsList.value.firstOrNull { it.id == room.id }?.isHidden == hidden }
                rule.waitForIdle()
                return rule.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty()
            }
            assertEquals(false, showInMyRooms())
            assertEquals(true, showInMyRooms())
        } finally {
            phones.close()
        }
    }

    /** The ⋮ button of the room's top bar: the one button without a description. */
    private fun openRoomMenu() {
        // The room's ⋮ button is found as the one node with a Button role and no content
        // description.
        val button = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
        rule.onNode(button and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)).performClick()
    }
}
