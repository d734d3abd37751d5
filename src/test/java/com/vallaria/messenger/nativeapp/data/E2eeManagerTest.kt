/*
 * Checks end-to-end encryption between two accounts in one JVM. The app's own ApiClient and
 * E2eeManager play one user, and a second SessionStore, ApiClient and E2eeManager built over
 * OtherPhone play the other. After both ensureReady calls, each side sees exactly the other's
 * device id in the peer's key list. Text sealed by one side starts with E2eeManager.PREFIX and
 * opens on the other side. Sealing for a user id with no published keys throws
 * IllegalStateException.
 */
package com.vallaria.messenger.nativeapp.data

import androidx.test.core.app.ApplicationProvider
import com.vallaria.messenger.nativeapp.OtherPhone
import com.vallaria.messenger.nativeapp.StandInServer
import com.vallaria.messenger.nativeapp.YoyoApp
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class E2eeManagerTest {
    private val app = ApplicationProvider.getApplicationContext<YoyoApp>()

    @Test fun twoUsersReadEachOthersKeysAndMessages() = runBlocking<Unit> {
        // The outbound switch is on for this test only. The finally block turns it off again, so
        // other tests that share this sandbox's server find it as it was.
        StandInServer.server.setE2eeOutbound(true)
        try {
            val phone = OtherPhone(app)
            val bobApi = ApiClient(SessionStore(phone))
            val bobE2ee = E2eeManager(phone, bobApi)
            val alice = register(app.api, "erin")
            val bob = register(bobApi, "frank")

            app.e2ee.ensureReady(alice.id)
            bobE2ee.ensureReady(bob.id)

            assertEquals(listOf(bobE2ee.getMyDeviceId()), app.api.fetchE2eePeerKey(bob.id).devices.map { it.deviceId })
            assertEquals(listOf(app.e2ee.getMyDeviceId()), bobApi.fetchE2eePeerKey(alice.id).devices.map { it.deviceId })
            val sealed = app.e2ee.encryptText("hello Frank", bob.id)
            assertTrue(sealed.startsWith(E2eeManager.PREFIX))
            assertEquals("hello Frank", bobE2ee.decryptText(sealed, alice.id))
            // No keys to be had for the peer: nothing is sealed for my devices alone, nor sent plain.
            assertThrows(IllegalStateException::class.java) { runBlocking { app.e2ee.encryptText("hello nobody", 999_999_999) } }
        } finally {
            StandInServer.server.setE2eeOutbound(false)
        }
    }

    private suspend fun register(api: ApiClient, yahooId: String): YoyoUser =
        api.postAuth("/api/auth/register", JSONObject().put("yahooId", yahooId).put("password", "secret-1"), persist = true).user
}
