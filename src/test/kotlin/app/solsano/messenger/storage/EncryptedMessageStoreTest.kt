/*
 * Stores messages with the PIN-bound key unlocked and reads them back per conversation in id
 * order, updates the revoked and delivered flags, keeps bodies out of the database file in plain
 * text, refuses to read with the key locked, and wipes the database even while locked.
 */
package app.solsano.messenger.storage

import android.content.Context
import app.solsano.messenger.security.AppLockManager
import app.solsano.messenger.security.PinBoundLocalKeys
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
class EncryptedMessageStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @After fun lock() = PinBoundLocalKeys.lock()

    @Test fun roundTripFlagsAndWipe() {
        AppLockManager(context).configure("12345678", "87654321")
        val store = EncryptedMessageStore(context)
        store.upsert(listOf(
            LocalMessage(7, "c1", "вторая строка", false, "2026-12-18T10:00:00Z", false),
            LocalMessage(3, "c1", "первое сообщение", true, null, false, system = true),
            LocalMessage(5, "c2", "другой чат", true, null, false),
        ))
        assertEquals(listOf(3L, 7L), store.messages("c1").map { it.serverMessageId })
        assertEquals(LocalMessage(3, "c1", "первое сообщение", true, null, false, system = true), store.messages("c1")[0])
        assertEquals("вторая строка", store.last("c1")!!.body)
        store.markRevoked(7)
        store.markDelivered(3)
        assertTrue(store.last("c1")!!.revoked)
        assertTrue(store.messages("c1")[0].delivered)
        // Replacing by server id keeps one row.
        store.upsert(listOf(LocalMessage(5, "c2", "правка", true, null, false)))
        assertEquals(listOf("правка"), store.messages("c2").map { it.body })
        val file = context.getDatabasePath("sconnect_messages.db")
        assertFalse(String(file.readBytes(), Charsets.UTF_8).contains("правка"))

        PinBoundLocalKeys.lock()
        assertThrows(SecurityException::class.java) { store.messages("c1") }
        store.wipe()
        assertFalse(file.exists())
        PinBoundLocalKeys.unlock(context, "12345678")
        assertNull(store.last("c1"))
    }
}
