/*
 * Stores a per-conversation on/off flag as the mere presence of a LocalVault record. The record is
 * named by a hex SHA-256 of the conversation id, so the raw id never appears as a key.
 */
package app.solsano.messenger.security

import android.content.Context
import java.security.MessageDigest

/** Local per-chat high-security preference protected by the PIN-bound vault. */
class HighSecurityChatStore(context: Context) {
    private val vault=LocalVault(context.applicationContext)
    private fun entry(conversationId:String):String {
        require(conversationId.isNotBlank())
        val digest=MessageDigest.getInstance("SHA-256").digest(conversationId.toByteArray()).joinToString("") { "%02x".format(it) }
        return "high_security_chat_v1_$digest"
    }
    /**
     * Any exception, such as a blank id or a failed vault read, yields true, so errors read as
     * protected.
     */
    fun isProtected(conversationId:String):Boolean = runCatching { vault.get(entry(conversationId)) != null }.getOrDefault(true)
    fun setProtected(conversationId:String,value:Boolean) {
        if(value) vault.put(entry(conversationId),byteArrayOf(1)) else vault.delete(entry(conversationId))
    }
}
