package com.vallaria.messenger.nativeapp

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.vallaria.messenger.nativeapp.data.postAuth
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app as it starts: MainActivity, RootNav and the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * The compose rule starts MainActivity before each test, so the first screen shown is whatever
     * the app opens on at launch.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Gives the application object whose api and socket the activity uses.
     */
    private val app = ApplicationProvider.getApplicationContext<YoyoApp>()

    @After fun tearDown() {
        // Disconnects the app's socket so the next test does not inherit a live connection.
        app.socket.disconnect()
    }

    @Test fun startsOnSignInAndSigningInShowsTheTabsWithChatsSelected() {
        // Only the access matters, so the server is in place before the registration request.
        StandInServer.server
        // A random suffix makes each run register an ID that is not yet taken.
        val yahooId = "kim-" + UUID.randomUUID().toString().take(8)
        val credentials = JSONObject().put("yahooId", yahooId).put("password", "secret-1")
        // With persist = false, registering must not sign the app in. The sign-in screen asserted
        // below depends on that.
        runBlocking { app.api.postAuth("/api/auth/register", credentials, persist = false) }

        rule.onNodeWithText("Sign in").assertIsDisplayed()
        // hasSetTextAction picks the editable field labelled with this text, not some other node
        // with the same words.
        rule.onNode(hasText("Yahoo ID") and hasSetTextAction()).performTextInput(yahooId)
        rule.onNode(hasText("Password") and hasSetTextAction()).performTextInput("secret-1")
        rule.onNodeWithText("Login").performClick()

        val chatsTab = hasText("Chats") and isSelectable()
        // Sign-in finishes asynchronously. The test waits up to 15 s for the selectable Chats tab
        // before asserting, because onNode would fail at once if the tab were still missing.
        rule.waitUntil(15_000) { rule.onAllNodes(chatsTab).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(chatsTab).assertIsSelected()
        rule.onNode(hasText("Calls") and isSelectable()).assertIsDisplayed()
    }
}
