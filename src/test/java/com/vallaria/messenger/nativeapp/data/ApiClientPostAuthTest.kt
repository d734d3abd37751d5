package com.vallaria.messenger.nativeapp.data

import androidx.test.core.app.ApplicationProvider
import com.vallaria.messenger.nativeapp.StandInServer
import com.vallaria.messenger.nativeapp.YoyoApp
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientPostAuthTest {
    private val app = ApplicationProvider.getApplicationContext<YoyoApp>()

    /**
     * Touching the server starts it once per sandbox and points the base-URL property at it before
     * any request goes out.
     */
    @Before fun startServer() {
        StandInServer.server
    }

    @Test fun registerThenSignInPersistsTheSession() = runBlocking<Unit> {
        val registered = app.api.postAuth("/api/auth/register", credentials("carol").put("displayName", "Carol"), persist = false)
        val signedIn = app.api.postAuth("/api/auth/login", credentials("carol"), persist = true)

        assertEquals(registered.user.id, signedIn.user.id)
        val stored = SessionStore(app)
        assertEquals(signedIn.accessToken, stored.accessToken)
        assertEquals(signedIn.refreshToken, stored.refreshToken)
        assertEquals(signedIn.user, stored.loadUser())
    }

    @Test fun wrongPasswordGivesTheServersMessage() = runBlocking<Unit> {
        app.api.postAuth("/api/auth/register", credentials("dave"), persist = false)

        // postAuth suspends, so the throwing call needs a runBlocking of its own inside the plain
        // lambda that assertThrows takes.
        val e = assertThrows(ApiException::class.java) {
            runBlocking { app.api.postAuth("/api/auth/login", credentials("dave", "not-his"), persist = true) }
        }
        assertEquals("Wrong Yahoo ID or password", e.message)
        assertEquals(401, e.code)
    }

    private fun credentials(yahooId: String, password: String = "secret-1") =
        JSONObject().put("yahooId", yahooId).put("password", password)
}
