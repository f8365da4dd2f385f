/*
 * Carries one message record, where only id and conversation_id are required and every other field
 * may be null.
 */
package app.solsano.messenger.data

data class MessageDto(
    val id: Long,
    val conversation_id: String,
    val sender_server_id: String?,
    val sender_user_id: String?,
    val ciphertext: String?,
    val created_at: String?,
    val revoked_at: String?,
    val delivered_at: String? = null
)
