/*
 * Checks that SessionStore keeps a session beyond a single instance. Tokens and user written by
 * persist through one instance are read back by a second instance built on the same application
 * context, and hasSession reports true.
 */
package com.vallaria.messenger.nativeapp.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionStoreTest {
    @Test fun sessionAndUserAreReadBackByANewInstance() {
        val user = YoyoUser(id = 12, yahooId = "alice", displayName = "Alice", avatarUrl = "/uploads/a.jpg", emailVerified = false)
        SessionStore(ApplicationProvider.getApplicationContext()).persist(AuthResponse(user, "access-1", "refresh-1"))

        val again = SessionStore(ApplicationProvider.getApplicationContext())
        assertTrue(again.hasSession())
        assertEquals("access-1", again.accessToken)
        assertEquals("refresh-1", again.refreshToken)
        assertEquals(user, again.loadUser())
    }
}
