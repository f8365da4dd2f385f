/*
 * Checks the signed-in session store and the durable recovery markers around it: tokens and
 * profile come back as saved and go on clear; a begun explicit logout blocks writes, erases the
 * session at startup and is finished by finishPending, which runs the caller's wipes and reopens
 * writes; a duress PIN leaves an emergency cleanup that EmergencyWipeRecovery completes.
 */
package app.solsano.messenger.data

import android.content.Context
import app.solsano.messenger.security.AppLockManager
import app.solsano.messenger.security.EmergencyWipeBarrier
import app.solsano.messenger.security.EmergencyWipeRecovery
import app.solsano.messenger.security.ExplicitLogoutRecovery
import app.solsano.messenger.security.PinBoundLocalKeys
import app.solsano.messenger.security.UnlockResult
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @After fun lock() = PinBoundLocalKeys.lock()

    @Test fun sessionRoundTripAndClear() = runBlocking {
        val store = SessionStore(context)
        assertNull(store.token())
        store.saveV2("access-1", "refresh-1", "#srv@anna", "owner")
        assertEquals("access-1", SessionStore(context).token())
        assertEquals("refresh-1", store.refreshToken())
        assertEquals("#srv@anna", store.address())
        assertEquals("owner", store.role())
        store.updateAccessToken("access-2")
        assertEquals("access-2", store.token())
        // A single-token session drops the refresh token.
        store.save("access-3", "#srv@anna", "member")
        assertNull(store.refreshToken())
        store.clear()
        assertNull(store.token())
        assertNull(store.address())
    }

    @Test fun explicitLogoutMarkerBlocksUntilFinished() = runBlocking {
        val store = SessionStore(context)
        store.saveV2("access-1", "refresh-1", "#srv@anna", "owner")
        ExplicitLogoutRecovery.begin(context)
        assertTrue(ExplicitLogoutRecovery.isPending(context))
        assertTrue(EmergencyWipeBarrier.isBlocked())
        assertThrows(IllegalStateException::class.java) { runBlocking { store.saveV2("a", "r", "x", "member") } }
        // An interrupted logout erases the key domains again at the next start.
        ExplicitLogoutRecovery.enforceBeforeStartup(context)
        assertNull(store.token())

        var databaseWiped = false
        ExplicitLogoutRecovery.finishPending(context, wipeDatabase = { databaseWiped = true }, clearSession = { store.clear() })
        assertTrue(databaseWiped)
        assertFalse(ExplicitLogoutRecovery.isPending(context))
        assertFalse(EmergencyWipeBarrier.isBlocked())
        assertNull(store.address())
        store.saveV2("access-2", "refresh-2", "#srv@anna", "owner")
        assertEquals("access-2", store.token())
    }

    @Test fun duressWipeLeavesACleanupThatRecoveryCompletes() {
        val lock = AppLockManager(context)
        lock.configure("12345678", "87654321")
        assertEquals(UnlockResult.DURESS, lock.unlock("87654321"))
        assertTrue(EmergencyWipeBarrier.isBlocked())
        assertFalse(PinBoundLocalKeys.hasSealedRoot(context))
        var databaseWiped = false
        EmergencyWipeRecovery.finishPending(context) { databaseWiped = true }
        assertTrue(databaseWiped)
        assertFalse(EmergencyWipeBarrier.isBlocked())
        // Only a finished cleanup lets the PIN be tried again.
        assertEquals(UnlockResult.OK, lock.unlock("12345678"))
    }
}
