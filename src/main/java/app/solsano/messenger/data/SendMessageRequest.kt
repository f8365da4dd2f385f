/*
 * Request body posted by sendMessage, carrying a conversation id, client message id and ciphertext
 * string.
 */
package app.solsano.messenger.data

data class SendMessageRequest(
    val conversation_id: String,
    val client_message_id: String,
    val ciphertext: String,
)
