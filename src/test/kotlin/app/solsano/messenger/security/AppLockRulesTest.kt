/*
 * Checks under Robolectric the rules the lock and the wipe rest on: which PINs configure accepts,
 * how wrong PINs are counted (the fifth wipes once, a right PIN resets the count), what the Master
 * PIN may and may not open, and how WipeGuard's markers gate enrollment, unlock and cleanup - an
 * ambiguous legacy marker is never cleared or overwritten automatically.
 */
package app.solsano.messenger.security

import android.content.Context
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
class AppLockRulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val lock = AppLockManager(context)

    @After fun relock() = PinBoundLocalKeys.lock()

    @Test fun configureTakesTwoDifferentPinsOfEightToTwelveDigitsOnce() {
        for ((pin, duress) in listOf("1234567" to "87654321", "1234567890123" to "87654321", "1234567a" to "87654321",
                "12345678" to "8765432", "12345678" to "12345678")) {
            assertThrows(IllegalArgumentException::class.java) { lock.configure(pin, duress) }
            assertFalse(lock.isConfigured())
        }
        lock.configure("123456789012", "87654321")
        assertTrue(lock.isConfigured() && PinBoundLocalKeys.isUnlocked())
        assertThrows(IllegalArgumentException::class.java) { lock.configure("11112222", "33334444") }
    }

    @Test fun wrongPinsCountDownAndTheFifthWipesOnce() {
        lock.configure("12345678", "87654321")
        assertEquals(UnlockResult.WRONG, lock.unlock(""))
        assertEquals(5, lock.remainingAttempts())
        repeat(3) { assertEquals(UnlockResult.WRONG, lock.unlock("11111111")) }
        assertEquals(2, lock.remainingAttempts())
        // A right PIN resets the count.
        assertEquals(UnlockResult.OK, lock.unlock("12345678"))
        assertEquals(5, lock.remainingAttempts())
        repeat(4) { lock.unlock("11111111") }
        assertEquals(UnlockResult.WIPED, lock.unlock("11111111"))
        assertFalse(PinBoundLocalKeys.hasSealedRoot(context))
        assertTrue(WipeGuard(context).needsPostWipeRotation())
        // Until the cleanup is finished every attempt is refused, the right PIN too.
        assertThrows(SecurityException::class.java) { lock.unlock("12345678") }
        EmergencyWipeRecovery.finishPending(context) {}
        assertEquals(UnlockResult.WRONG, lock.unlock("11111111"))
        assertEquals(0, lock.remainingAttempts())
        // The new root comes only from the normal PIN, under the pending post-wipe rotation.
        assertEquals(UnlockResult.OK, lock.unlock("12345678"))
        assertTrue(PinBoundLocalKeys.hasSealedRoot(context))
    }

    @Test fun masterPinNeverOpensTheKeysAndLocksAfterFiveMisses() {
        lock.configure("12345678", "87654321")
        mapOf("12345" to "master_pin_too_short", "1234567x" to "master_pin_not_numeric",
            "12345678" to "master_pin_matches_normal", "87654321" to "master_pin_matches_duress").forEach { (pin, code) ->
            assertEquals(code, runCatching { lock.configureMaster(pin) }.exceptionOrNull()?.message)
        }
        lock.configureMaster("24681357")
        PinBoundLocalKeys.lock()
        assertFalse(lock.authorizeMasterForAdmin("24681357"))
        assertEquals(UnlockResult.MASTER_REQUIRES_NORMAL, lock.unlock("24681357"))
        assertFalse(PinBoundLocalKeys.isUnlocked())
        assertEquals(UnlockResult.OK, lock.unlock("12345678"))
        assertTrue(lock.authorizeMasterForAdmin("24681357"))
        val epoch = AppVisibilitySecurity.lockRequests.value
        repeat(5) { assertFalse(lock.authorizeMasterForAdmin("13572468")) }
        assertFalse(PinBoundLocalKeys.isUnlocked())
        assertEquals(epoch + 1, AppVisibilitySecurity.lockRequests.value)
        // Five misses stay counted: the right Master PIN no longer authorizes.
        lock.unlock("12345678")
        assertFalse(lock.authorizeMasterForAdmin("24681357"))
    }

    @Test fun wipeMarkersGateEnrollmentAndAmbiguousOnesAreKept() {
        val guard = WipeGuard(context)
        guard.markNewDeviceBoundary()
        assertTrue(guard.cutoffMs() > 0)
        assertFalse(guard.needsLocalCleanup() || guard.needsPostWipeRotation())
        guard.markEmergencyWipe("device-1")
        guard.markEmergencyWipe(null)
        assertEquals("device-1", guard.pendingCompromisedDeviceId())
        assertThrows(IllegalStateException::class.java) { guard.markNewDeviceBoundary() }
        assertThrows(IllegalStateException::class.java) { ExplicitLogoutRecovery.begin(context) }
        guard.confirmLocalCleanup()
        assertFalse(guard.needsLocalCleanup())
        assertTrue(guard.needsPostWipeRotation())
        assertThrows(IllegalStateException::class.java) { guard.confirmLocalCleanup() }

        // A pending flag without the emergency_v2 reason (an older release's) is ambiguous.
        context.getSharedPreferences("sconnect_wipe_guard", Context.MODE_PRIVATE).edit()
            .putBoolean("local_cleanup_pending", true).remove("local_cleanup_reason").commit()
        assertTrue(guard.hasAmbiguousLegacyCleanup())
        assertThrows(IllegalStateException::class.java) { guard.markEmergencyWipe("device-2") }
        assertThrows(IllegalStateException::class.java) { guard.confirmLocalCleanup() }
        assertThrows(IllegalStateException::class.java) { EmergencyWipeRecovery.finishPending(context) {} }
        assertTrue(guard.needsLocalCleanup() && EmergencyWipeBarrier.isBlocked())
        assertThrows(IllegalStateException::class.java) { EmergencyWipeBarrier.reopenAfterCleanup(context) }
        guard.clearPendingCompromise()
        assertNull(guard.pendingCompromisedDeviceId())
        // Only a manual review clears it; the in-process barrier then reopens.
        context.getSharedPreferences("sconnect_wipe_guard", Context.MODE_PRIVATE).edit().clear().commit()
        EmergencyWipeBarrier.reopenAfterCleanup(context)
    }
}
