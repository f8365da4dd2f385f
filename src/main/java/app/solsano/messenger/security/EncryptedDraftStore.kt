/*
 * Stores draft text for each conversation in LocalVault under a key hashed from the conversation
 * id, which, unlike contact names, is case-sensitive. Every operation swallows failures: get then
 * returns an empty string, and put and clear do nothing.
 */
package app.solsano.messenger.security

import android.content.Context
import java.security.MessageDigest

class EncryptedDraftStore(context: Context) {
    private val vault = LocalVault(context.applicationContext)
    private fun name(conversationId: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(conversationId.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return "draft_v1_$digest"
    }

    operator fun get(conversationId: String): String =
        runCatching { vault.get(name(conversationId))?.toString(Charsets.UTF_8).orEmpty() }.getOrDefault("")

    fun put(conversationId: String, text: String) {
        runCatching {
            // Blank text deletes the draft; other text is cut to its first 4096 characters before
            // it is encoded.
            if (text.isBlank()) vault.delete(name(conversationId))
            else vault.put(name(conversationId), text.take(4096).toByteArray())
        }
    }

    fun clear(conversationId: String) {
        runCatching { vault.delete(name(conversationId)) }
    }
}
