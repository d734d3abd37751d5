package com.vallaria.messenger.nativeapp.ui

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.vallaria.messenger.nativeapp.AppViewModel
import com.vallaria.messenger.nativeapp.JobsPhones
import com.vallaria.messenger.nativeapp.StandInServer
import com.vallaria.messenger.nativeapp.WatchedStream
import com.vallaria.messenger.nativeapp.YoyoApp
import com.vallaria.messenger.nativeapp.waitFor
import com.vallaria.messenger.nativeapp.data.ChatMessage
import com.vallaria.messenger.nativeapp.data.ChatWallpaperKind
import com.vallaria.messenger.nativeapp.data.ChatWallpaperScope
import com.vallaria.messenger.nativeapp.data.ChatWallpaperStore
import com.vallaria.messenger.nativeapp.data.ContactBuddy
import com.vallaria.messenger.nativeapp.data.ProfileShareLink
import com.vallaria.messenger.nativeapp.data.SessionStore
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurpleSoft
import com.vallaria.messenger.nativeapp.ui.theme.YoyoTheme
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** The open chat's own tools (jobs.md 45, 46, 50), contact info (49), story drafts (70) and the Settings hub's sub-screens (76). */
@RunWith(AndroidJUnit4::class)
class ChatScreenJobsTest {
    // The activity is built here, as the manifest names no plain ComponentActivity to launch.
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Set by show. Tests use it to answer the activities it starts and to draw its window into a
     * bitmap.
     */
    private lateinit var activity: ComponentActivity

    private fun show(content: @Composable () -> Unit) {
        // Each call builds a new activity and brings it up through setup before the content is
        // set, so every test renders into a window of its own.
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { YoyoTheme { content() } }
    }

    private val app = ApplicationProvider.getApplicationContext<YoyoApp>()
    /**
     * The peer of the fixed chat has id 2, and the messages below use id 1 for the signed-in user.
     */
    private val ann = ContactBuddy(2, "ann", "Ann")
    /**
     * Three text messages, two of which contain apple, plus a sticker and a buzz. The selection
     * and search tests depend on these exact bodies.
     */
    private val messages = listOf(
        ChatMessage(id = 11, fromId = 2, toId = 1, body = "Apple pie tonight?"),
        ChatMessage(id = 12, fromId = 1, toId = 2, body = "Sure, at eight"),
        ChatMessage(id = 13, fromId = 2, toId = 1, body = "I bring the apples"),
        ChatMessage(id = 14, fromId = 2, toId = 1, body = "emoji:🍎", type = "sticker"),
        ChatMessage(id = 15, fromId = 2, toId = 1, body = "Ann buzzed you / Ann عملك Buzz", type = "buzz", fromName = "Ann"),
    )

    /**
     * Renders ChatScreen for the fixed peer with no reply, forward or typing state and with
     * callbacks that do nothing, so only the screen's own state changes.
     */
    private fun openChat() = show {
            ChatScreen(
                buddy = ann, myUserId = 1, messages = messages, contacts = emptyList(), replyTo = null,
                forwardMsg = null, peerTyping = false, autoReloadChatMessageId = null, enterSendsMessage = false,
                onClose = {}, onSend = {}, onCall = {}, onReply = {}, onCancelReply = {}, onDelete = { _, _ -> },
                onTogglePin = {}, onMute = {}, onUnmute = {}, onArchive = {}, onClearHistory = {}, onBlock = {},
                onUnblock = {}, onUnfriend = {}, onReportUser = { _, _ -> },
            )
    }

    @Test fun selectSeveralMessagesTogglesAndLeavesSelection() {
        openChat()
        // A long press opens the message menu; "Select" starts selection with that message.
        compose.onNodeWithText("Apple pie tonight?").performTouchInput { longClick() }
        compose.onNodeWithText("Select").performClick()
        compose.onNodeWithText("1 selected").assertExists()
        // In selection mode a tap toggles a message in and out.
        compose.onNodeWithText("Sure, at eight").performClick()
        compose.onNodeWithText("I bring the apples").performClick()
        compose.onNodeWithText("3 selected").assertExists()
        // The first message plus two taps makes three selected. Tapping a message that is already
        // selected removes it, which leaves two.
        compose.onNodeWithText("Sure, at eight").performClick()
        compose.onNodeWithText("2 selected").assertExists()
        // Cancel leaves selection with nothing selected: a tap no longer selects.
        compose.onNodeWithContentDescription("Cancel selection").performClick()
        compose.onAllNodesWithContentDescription("Cancel selection").assertCountEquals(0)
        compose.onNodeWithText("Sure, at eight").performClick()
        // Outside selection mode a tap selects nothing, so no selected count appears.
        compose.onAllNodesWithText("1 selected").assertCountEquals(0)
        // Unselecting the last selected message leaves selection too.
        compose.onNodeWithText("Sure, at eight").performTouchInput { longClick() }
        compose.onNodeWithText("Select").performClick()
        compose.onNodeWithText("Sure, at eight").performClick()
        compose.onAllNodesWithContentDescription("Cancel selection").assertCountEquals(0)
    }

    /** Holding a sticker opens the message menu, as holding its bubble does (jobs 40-43, 47); a buzz's line names Ann once (48). */
    @Test fun holdingAStickerOpensTheMessageMenuAndABuzzNamesItsSenderOnce() {
        openChat()
        // The buzz line is shown with a 📳 prefix and the sender's name appears once, exactly as it
        // does in the body.
        compose.onNodeWithText("📳 Ann buzzed you / Ann عملك Buzz").assertExists()
        // The sticker body emoji:🍎 is shown as the bare emoji, and that is the node long-pressed
        // here.
        compose.onNodeWithText("🍎").performTouchInput { longClick() }
        compose.onNodeWithText("Select").assertExists()
    }

    /** Job 39 on a fresh account: the empty sticker tab offers "Add sticker"; the sticker made there from a picture goes to Bob. */
    @Test fun aFirstStickerIsMadeInTheEmptyStickerTabAndSent() {
        val phones = JobsPhones(app)
        val vm = AppViewModel(app)
        try {
            // Signs in, creates a second account, collects what that account receives and
            // befriends it, so the chat is already open when RootNav is shown.
            phones.signIn(vm, "Nora")
            val bob = phones.other("Bob")
            val inbox = phones.inbox(bob)
            vm.openChat(phones.befriend(vm, bob))
            show { RootNav(vm) }
            compose.onNodeWithContentDescription("Emoji and stickers").performClick()
            compose.onNodeWithText("Stickers").performClick()
            compose.onNodeWithContentDescription("Add sticker").performClick()
            val picture = Uri.parse("content://pictures/cat.png")
            // The picked picture is 900 bytes, registered on the content resolver under the URI
            // that is handed back below.
            shadowOf(app.contentResolver).registerInputStream(picture, ByteArrayInputStream(ByteArray(900) { 6 }))
            // The picker started by Add sticker is answered with RESULT_OK and the picture URI, as
            // the system picker would answer.
            shadowOf(activity).apply { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picture)) }
            waitFor("my first sticker") { vm.stickerPacks.value.flatMap { it.stickers }.size == 1 }
            // Clicks the first clickable child of the scrollable sticker list, which is the only
            // sticker once the pack holds one.
            compose.onAllNodes(hasClickAction() and hasParent(hasScrollToIndexAction())).onFirst().performClick()
            waitFor("the sticker at Bob") { inbox.any { it.isSticker } }
            // The URL stored in the single pack must equal the raw URL of the sticker message the
            // second account received.
            assertEquals(vm.stickerPacks.value.single().stickers.single().url, inbox.first { it.isSticker }.stickerRawUrl())
        } finally {
            phones.close()
            SessionStore(app).clear()
        }
    }

    /**
     * Native graphics lets the window be drawn into a bitmap and its pixels read.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun searchInTheChatCountsAndHighlightsTheHits() {
        openChat()
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Search").performClick()
        compose.onNodeWithText("Search in chat / بحث").performTextInput("apple")
        // Two hits, the latest one current; Previous steps back to the first.
        compose.onNodeWithText("2/2").assertExists()
        compose.onNodeWithContentDescription("Previous").performClick()
        compose.onNodeWithText("1/2").assertExists()
        // Hits carry the highlight border along their top edge; the other message does not.
        compose.waitForIdle()
        val screen = activity.window.decorView
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        // Samples one pixel just inside the top edge of a message's bounds in the window. The
        // bitmap is drawn after waitForIdle, so it shows the highlighted state.
        fun topEdge(body: String): Int = compose.onNodeWithText(body).fetchSemanticsNode().boundsInWindow
            .let { picture.getPixel(it.center.x.toInt(), it.top.toInt() + 1) }
        assertEquals(YoyoPurpleSoft.toArgb(), topEdge("Apple pie tonight?"))
        assertEquals(YoyoPurpleSoft.toArgb(), topEdge("I bring the apples"))
        assertNotEquals(YoyoPurpleSoft.toArgb(), topEdge("Sure, at eight"))
    }

    /**
     * The wallpaper store is keyed by chat scope. A preset chosen for one peer leaves the next
     * peer id at Default, and choosing Default resets the first peer again.
     */
    @Test fun wallpaperPresetIsKeptPerChatAndDefaultResetsIt() {
        val store = ChatWallpaperStore.get(app)
        val chat = ChatWallpaperScope.Peer(ann.id)
        val other = ChatWallpaperScope.Peer(ann.id + 1)
        show { ChatWallpaperPickerScreen(scope = chat, onBack = {}) }

        // Picking this preset row stores the preset key softLilac for this chat only.
        compose.onNodeWithText("Soft Lilac ليلكي ناعم").performClick()
        assertEquals(ChatWallpaperKind.Preset("softLilac"), store.kind(chat))
        assertEquals(ChatWallpaperKind.Default, store.kind(other))
        compose.onNodeWithText("Default").performClick()
        assertEquals(ChatWallpaperKind.Default, store.kind(chat))

        // A picture from the gallery is read and saved off the main thread.
        val picture = Uri.parse("content://pictures/wall.png")
        // A real 8 by 8 PNG, so the picture can be decoded when the picker result is handled.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Wrapped in WatchedStream so the test can check readOnMain once the save is done.
        val stream = WatchedStream(png.toByteArray())
        shadowOf(app.contentResolver).registerInputStream(picture, stream)
        // The Upload image row may lie outside the visible area, so the scrollable container is
        // scrolled to it before the click.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Upload image", substring = true))
        compose.onNodeWithText("Upload image", substring = true).performClick()
        shadowOf(activity).apply { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picture)) }
        // The save finishes in the background, so the test polls until the store reports Custom
        // and only then checks the stream.
        waitFor("the custom wallpaper") { store.kind(chat) == ChatWallpaperKind.Custom }
        assertEquals(false, stream.readOnMain)
    }

    /** Job 49: the contact's Files and Links tabs scroll to their last entries (on a phone-sized screen). */
    @Config(qualifiers = "w411dp-h891dp")
    @Test fun contactInfoFilesAndLinksScrollToTheirLastEntries() {
        // Forty link messages with ids 101 to 140 and forty file messages with ids 201 to 240.
        // That is enough for each tab's list to need scrolling on the 411 by 891 dp screen before
        // its last entry shows.
        val many = (1..40).flatMap { i ->
            val file = JSONObject().put("url", "/uploads/f$i").put("name", "notes$i.pdf").put("mime", "application/pdf")
            listOf(
                ChatMessage(id = 100 + i, fromId = 2, toId = 1, body = "see https://example.org/page$i"),
                ChatMessage(id = 200 + i, fromId = 2, toId = 1, body = file.toString(), type = "file"),
            )
        }
        show { ContactInfoScreen(buddy = ann, myUserId = 1, messages = many, onBack = {}, onCall = {}) }
        compose.onNodeWithText("Files").performClick()
        compose.onNodeWithText("📎 notes40.pdf").performScrollTo().assertIsDisplayed()
        compose.onNodeWithText("Links").performClick()
        compose.onNodeWithText("https://example.org/page40").performScrollTo().assertIsDisplayed()
    }

    /** Job 70: a story video the retriever can't open is skipped, and the others go to the review. */
    @Test fun aStoryVideoThatCannotBeOpenedIsSkipped() {
        show {
            StoriesPage(
                user = null, stories = emptyList(), contacts = emptyList(), onRefresh = {},
                onCreateTextStory = { _, _, _, _ -> }, onCreateImageStory = { _, _, _, _, _, _, _ -> },
                onCreateVideoStory = { _, _, _, _, _, _, _, _ -> }, onUploadStoryMusic = { _, _, _, _ -> },
                onLoadStorySounds = { _, _ -> }, onDeleteStory = {}, onReactToStory = { _, _ -> },
                onReshareStory = { _, _, _ -> }, onLoadStoryViewers = { _, _ -> }, onMarkViewed = {},
            )
        }
        compose.onNodeWithText("Create Story").performClick()
        compose.onNodeWithText("Video").performClick()
        val broken = Uri.parse("content://videos/broken.mp4")
        val clip = Uri.parse("content://videos/clip.mp4")
        // The shadow retriever throws for the broken URI and reports a duration of 12000 ms for
        // the clip.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(app, broken), IllegalArgumentException("unreadable"))
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, clip), MediaMetadataRetriever.METADATA_KEY_DURATION, "12000")
        // Both videos come back in one ClipData, as from a multi-select picker, with the broken
        // one first.
        val picked = Intent().apply { clipData = ClipData.newRawUri("", broken).apply { addItem(ClipData.Item(clip)) } }
        shadowOf(activity).apply { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, picked) }
        // The review opens with an empty caption counter and shows no 1 / 2 position, so only the
        // readable clip reached it.
        compose.onNodeWithText("Caption (0/600)").assertExists()
        compose.onNodeWithText("1 / 2").assertDoesNotExist()
    }

    /** Jobs 20 and 17: the profile card shares the user's link and QR; a new e-mail is verified by its code, a wrong code refused. */
    @Test fun settingsSharesTheProfileLinkAndVerifiesANewEmailByItsCode() {
        val phones = JobsPhones(app)
        val vm = AppViewModel(app)
        try {
            val me = phones.signIn(vm, "Nora")
            show { RootNav(vm) }
            compose.onNodeWithText("Settings").performClick()

            compose.onNodeWithText("My profile link and QR").performClick()
            val link = ProfileShareLink.httpsUrl(me.yahooId)
            compose.onNodeWithContentDescription("Profile QR code").assertExists()
            compose.onNodeWithText("Share").performClick()
            // Share starts a chooser whose wrapped SEND intent carries the profile link as its
            // text.
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND to link, send.action to send.getStringExtra(Intent.EXTRA_TEXT))
            compose.onNodeWithText(link).assertExists()
            compose.onNodeWithText("Close").performClick()

            // Opens Add e-mail, enters the address and asks for a code, waits for the code-sent
            // banner, then types the code the lambda gives and saves.
            fun addEmail(code: () -> String) {
                compose.onNodeWithText("Add e-mail").performScrollTo().performClick()
                compose.onNodeWithText("E-mail").performTextInput("nora@example.test")
                compose.onNodeWithText("Save").performClick()
                waitFor("the code sent") { vm.profileBanner.value == "We sent a code to nora@example.test" }
                compose.onNodeWithText("Code sent to nora@example.test").performTextInput(code())
                compose.onNodeWithText("Save").performClick()
            }
            // A wrong code is refused with a banner and leaves the Add e-mail row in place, so the
            // same flow can run again.
            addEmail { "wrong" }
            waitFor("the refusal") { vm.profileBanner.value == "That code is not right" }
            compose.onNodeWithText("Add e-mail").assertExists()
            addEmail { synchronized(StandInServer.server.store) { StandInServer.server.store.users.getValue(me.id).pendingOtp!! } }
            waitFor("verified") { vm.profileBanner.value == "Email verified" }
            compose.onNodeWithText("E-mail: nora@example.test ✓").assertExists()
        } finally {
            phones.close()
            SessionStore(app).clear()
        }
    }

    /**
     * Each row opens a sub-screen that is recognised by its title. The first clickable node on
     * that sub-screen is taken as its back control, and after it is clicked the row must show
     * again.
     */
    @Test fun settingsHubOpensItsSubScreens() {
        val phones = JobsPhones(app)
        val vm = AppViewModel(app)
        try {
            phones.signIn(vm, "Nora")
            show { RootNav(vm) }
            compose.onNodeWithText("Settings").performClick()

            fun openAndBack(row: String, screenTitle: String) {
                compose.onNodeWithText(row).performScrollTo().performClick()
                compose.onNodeWithText(screenTitle).assertExists()
                compose.onAllNodes(hasClickAction()).onFirst().performClick()
                compose.onNodeWithText(row).assertExists()
            }
            openAndBack("Privacy", "Privacy / الخصوصية")
            openAndBack("Linked devices", "Devices")
            openAndBack("Appearance", "Appearance / المظهر")
            // Chat settings and Send feedback are checked by content found on their own screens
            // instead of through openAndBack.
            compose.onNodeWithText("Chat settings").performScrollTo().performClick()
            compose.onNodeWithText("Export all chats (JSON)").assertExists()
            compose.onAllNodes(hasClickAction()).onFirst().performClick()
            compose.onNodeWithText("Send feedback").performScrollTo().performClick()
            compose.onNodeWithText("Send feedback / إرسال ملاحظات").assertExists()
        } finally {
            phones.close()
            SessionStore(app).clear()
        }
    }
}
