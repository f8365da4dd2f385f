/*
 * Keeps message keys that a receiving ratchet passed over, so a message that arrives late can
 * still be opened. Each key is its own LocalVault record, named by sender device and message
 * number (v3) or by sender device, a SHA-256 of the sender's ratchet key and message number (v4).
 * take returns a key once and deletes it, since a message key must not open two messages.
 */
package app.solsano.messenger.security

import android.content.Context
import java.security.MessageDigest

class SkippedKeyStore(context: Context) {
    private val vault = LocalVault(context.applicationContext)

    private fun v4Name(deviceId: String, ratchetKeyB64: String, number: Int): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(ratchetKeyB64.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return "skipped_v4_${deviceId}_${digest}_$number"
    }

    private fun takeRecord(name: String): ByteArray? = vault.get(name)?.also { vault.delete(name) }

    fun put(deviceId: String, number: Int, key: ByteArray) = vault.put("skipped_v3_${deviceId}_$number", key)

    fun take(deviceId: String, number: Int): ByteArray? = takeRecord("skipped_v3_${deviceId}_$number")

    fun putV4(deviceId: String, ratchetKeyB64: String, number: Int, key: ByteArray) =
        vault.put(v4Name(deviceId, ratchetKeyB64, number), key)

    fun takeV4(deviceId: String, ratchetKeyB64: String, number: Int): ByteArray? =
        takeRecord(v4Name(deviceId, ratchetKeyB64, number))
}
