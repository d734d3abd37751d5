/*
 * Drives MainActivity through the ways it is entered from outside: a plain start, a VIEW link, and
 * SEND or SEND_MULTIPLE shares. Each test then checks what the activity or its view model holds.
 * Before each test a fresh user is registered through app.api. After each test the app's socket is
 * disconnected and both the app's session and the OtherPhone session are cleared. Shared content
 * is awaited with waitFor, which idles the main looper until the draft appears, and read pulls
 * values out of the running activity.
 */
package com.vallaria.messenger.nativeapp

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.vallaria.messenger.nativeapp.data.ApiClient
import com.vallaria.messenger.nativeapp.data.SessionStore
import com.vallaria.messenger.nativeapp.data.YoyoUser
import com.vallaria.messenger.nativeapp.data.postAuth
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What reaches the app from outside (jobs.md A): launches, links, shares, notification taps, the app lock. */
@RunWith(RobolectricTestRunner::class)
class JobsEntryTest {
    /**
     * An empty rule launches no activity, so each test starts MainActivity itself and the rule
     * only queries the compose content on screen.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<YoyoApp>()
    /**
     * A six-digit suffix such as 482913 gives ids like olga482913, so repeated runs in one sandbox
     * register new users.
     */
    private val tag = Random.nextInt(100_000, 999_999)
    private lateinit var me: YoyoUser


    @Before fun signedIn() {
        // The value is discarded; the line only makes sure StandInServer.server has been read
        // before the first request.
        StandInServer.server
        me = register(app.api, "olga$tag")
    }

    @After fun tearDown() {
        app.socket.disconnect()
        app.session.clear()
        // Bob's session in JobsRoomsTest uses OtherPhone's default "other-" prefix in the same
        // sandbox, so it is cleared here as well.
        SessionStore(OtherPhone(app)).clear()
    }

    private fun register(api: ApiClient, yahooId: String) = runBlocking {
        api.postAuth("/api/auth/register", JSONObject().put("yahooId", yahooId).put("password", "secret-1"), persist = true).user
    }

    private fun intent(action: String, data: Uri? = null) = Intent(action, data).setPackage(app.packageName)

    /** The launcher's start, or a notification's tap: MainActivity by name. */
    private fun start() = Intent(app, MainActivity::class.java)

    /**
     * onActivity runs block before it returns, so out is set by the time it is cast. The unchecked
     * cast lets T be nullable, for example a pending value that is null.
     */
    private fun <T> ActivityScenario<MainActivity>.read(block: (MainActivity) -> T): T {
        var out: T? = null
        onActivity { out = block(it) }
        @Suppress("UNCHECKED_CAST")
        return out as T
    }

    @Test fun theFirstLaunchAsksForThePermissionsOnlyOnce() {
        ActivityScenario.launch<MainActivity>(start()).use { first ->
            first.onActivity {
                val asked = shadowOf(it).lastRequestedPermission
                assertTrue(asked.requestedPermissions.toList().containsAll(
                    listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS),
                ))
                // This answers the request as the system would, with every result 0
                // (PERMISSION_GRANTED), before the scenario closes.
                @Suppress("DEPRECATION")
                it.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
            }
        }
        // A second launch must ask for nothing, so lastRequestedPermission stays null.
        ActivityScenario.launch<MainActivity>(start()).use { again ->
            again.onActivity { assertNull(shadowOf(it).lastRequestedPermission) }
        }
    }

    @Test fun aProfileLinkOpensAddContactWithTheIdFilledIn() {
        // The link's path is u/<id>. The test waits up to 20 s for that id to appear on screen and
        // expects the view model's pending id to be consumed (null) by then.
        ActivityScenario.launch<MainActivity>(intent(Intent.ACTION_VIEW, Uri.parse("https://linkhub.example/u/pavel$tag"))).use { scenario ->
            compose.waitUntil(20_000) { compose.onAllNodes(hasText("pavel$tag")).fetchSemanticsNodes().isNotEmpty() }
            assertNull(scenario.read { it.vm.pendingAddContactYahooId.value })
        }
    }

    @Test fun sharedTextWaitsForTheRecipientPicker() {
        // The text carries surrounding spaces. The expected draft ["See you at 8", "Dinner"] means
        // the text is trimmed and comes before the subject.
        fun share() = intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, " See you at 8 ").putExtra(Intent.EXTRA_SUBJECT, "Dinner")
        ActivityScenario.launch<MainActivity>(share()).use { scenario ->
            waitFor("the draft") { scenario.read { it.vm.pendingSharedContent.value } != null }
            assertEquals(listOf("See you at 8", "Dinner"), scenario.read { it.vm.pendingSharedContent.value }!!.texts)
            // After handling, the activity's intent no longer carries EXTRA_TEXT.
            assertNull(scenario.read { it.intent.getStringExtra(Intent.EXTRA_TEXT) })
        }
        // An activity restored from saved state (after the process died) handled its intent before.
        val restored = Robolectric.buildActivity(MainActivity::class.java, share()).setup(Bundle())
        // This gives background work time to post its results, and idle() then runs what was
        // posted, before the restored activity is checked for a draft.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(restored.get().vm.pendingSharedContent.value)
        restored.pause().stop().destroy()
    }

    @Test fun sharedMediaIsReadOffTheMainThreadAndTheAppsOwnFilesAreNot() {
        val picture = Uri.parse("content://pictures/beach.jpg")
        // 300 bytes; WatchedStream notes whether its first read ran on the main looper's thread.
        val stream = WatchedStream(ByteArray(300) { 1 })
        shadowOf(app.contentResolver).registerInputStream(picture, stream)
        val private = File(app.filesDir, "secret.jpg").apply { writeBytes(ByteArray(300) { 2 }) }
        val share = intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(picture, Uri.fromFile(private)))
        ActivityScenario.launch<MainActivity>(share).use { scenario ->
            waitFor("the draft") { scenario.read { it.vm.pendingSharedContent.value } != null }
            val media = scenario.read { it.vm.pendingSharedContent.value }!!.media
            assertEquals(listOf(picture.toString()), media.map { it.previewUri })
            // false rather than null means the stream was read, and the first read was off the
            // main thread.
            assertEquals(false, stream.readOnMain)
        }
    }
}
