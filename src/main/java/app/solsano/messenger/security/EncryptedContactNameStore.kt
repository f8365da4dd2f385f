/*
 * Keeps contact display names in LocalVault under keys hashed from the lowercased address, so
 * lookups ignore case; get returns an empty string on a blank address or a failure.
 */
package app.solsano.messenger.security

import android.content.Context
import java.security.MessageDigest

class EncryptedContactNameStore(context: Context) {
    private val vault = LocalVault(context.applicationContext)

    /**
     * For any address, the key is contact_name_v1_ followed by 64 lowercase hex characters.
     */
    private fun key(address: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(address.lowercase().toByteArray())
            .joinToString("") { "%02x".format(it) }
        return "contact_name_v1_$digest"
    }

    operator fun get(address: String?): String =
        if (address.isNullOrBlank()) ""
        else runCatching {
            vault.get(key(address))?.toString(Charsets.UTF_8).orEmpty()
        }.getOrDefault("")

    fun set(address: String, name: String) {
        require(address.isNotBlank())
        // Names are trimmed and cut to 48 characters; a name that ends up blank removes the entry.
        val cleanName = name.trim().take(48)
        if (cleanName.isBlank()) {
            vault.delete(key(address))
        } else {
            vault.put(key(address), cleanName.toByteArray(Charsets.UTF_8))
        }
    }
}
