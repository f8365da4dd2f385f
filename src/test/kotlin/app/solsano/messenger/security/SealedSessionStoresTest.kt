/*
 * Checks under Robolectric that ratchet sessions and skipped message keys survive a trip through
 * the PIN-sealed vault: v3 and v4 sessions come back equal and are dropped separately, and a
 * skipped key is handed out once only, so one message key never opens two messages.
 */
package app.solsano.messenger.security

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SealedSessionStoresTest {
    private val context = RuntimeEnvironment.getApplication()

    @After fun lock() = PinBoundLocalKeys.lock()

    @Test fun sessionsAndSkippedKeysRoundTripSealed() {
        PinBoundLocalKeys.initialize(context, "12345678")
        val ek = CryptoPrimitives.generateP256()
        val v3 = RatchetState("cm9vdA==", "c2VuZA==", "cmVjdg==", 2, 3, ek.privateB64, ek.publicB64, ek.publicB64, 1, "s3")
        val v4 = RatchetV4State("cm9vdA==", null, "cmVjdg==", 0, 5, ek.privateB64, ek.publicB64, ek.publicB64, 4, "s4", true)
        val sessions = SessionStoreCrypto(context)
        sessions.put("dev", v3)
        sessions.putV4("dev", v4)
        assertEquals(v3, SessionStoreCrypto(context).get("dev"))
        assertEquals(v4, SessionStoreCrypto(context).getV4("dev"))
        sessions.delete("dev")
        assertNull(sessions.get("dev"))
        assertEquals(v4, sessions.getV4("dev"))

        val skipped = SkippedKeyStore(context)
        val key = ByteArray(32) { it.toByte() }
        skipped.put("dev", 7, key)
        skipped.putV4("dev", ek.publicB64, 7, key)
        assertNull(skipped.takeV4("dev", CryptoPrimitives.generateP256().publicB64, 7))
        assertArrayEquals(key, skipped.takeV4("dev", ek.publicB64, 7))
        assertNull(skipped.takeV4("dev", ek.publicB64, 7))
        assertArrayEquals(key, skipped.take("dev", 7))
        assertNull(skipped.take("dev", 7))
    }
}
