/*
 * Keeps the signed-in session's byte secrets (access and refresh tokens) in a private preference
 * file, each sealed with AES-GCM under an Android Keystore key of its own and bound to its record
 * name as associated data. It needs no PIN, so the session survives an app lock; wipeAll clears the
 * records and deletes the key, which is what explicit logout erases as this key domain.
 */
package app.solsano.messenger.security

import android.content.Context
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

class AuthSessionVault(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("sconnect_auth_session_vault", Context.MODE_PRIVATE)
    private val alias = "sconnect-auth-session-vault-v1"
    private val ks = KeyStore.getInstance("AndroidKeyStore").also { it.load(null) }

    private fun key(create: Boolean) = keystoreAesKey(ks, alias, create, "Session vault key unavailable")

    private fun aad(name: String) = "SCONNECT-AUTH-SESSION-V1:$name".toByteArray(Charsets.UTF_8)

    @Synchronized
    fun put(name: String, bytes: ByteArray) {
        require(name.isNotBlank())
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(true))
        cipher.updateAAD(aad(name))
        // Stored as the Keystore-chosen IV followed by ciphertext and tag.
        val record = cipher.iv + cipher.doFinal(bytes)
        check(prefs.edit().putString(name, Base64.encodeToString(record, Base64.NO_WRAP)).commit()) { "Cannot persist session secret" }
    }

    /** A missing record returns null; an altered or foreign record throws. */
    @Synchronized
    fun get(name: String): ByteArray? {
        require(name.isNotBlank())
        val record = Base64.decode(prefs.getString(name, null) ?: return null, Base64.NO_WRAP)
        if (record.size < 28) throw SecurityException("Corrupt session secret")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(false), GCMParameterSpec(128, record.copyOfRange(0, 12)))
        cipher.updateAAD(aad(name))
        return cipher.doFinal(record, 12, record.size - 12)
    }

    @Synchronized
    fun delete(name: String) {
        require(name.isNotBlank())
        check(prefs.edit().remove(name).commit()) { "Cannot delete session secret" }
    }

    /** Records go first; the key is deleted only once they are gone. */
    @Synchronized
    fun wipeAll() {
        check(prefs.edit().clear().commit()) { "Cannot erase session vault" }
        if (ks.containsAlias(alias)) ks.deleteEntry(alias)
    }
}
