/*
 * Single-field value carrying a conversation_id string, compared by value.
 */
package app.solsano.messenger.data

data class DirectConversationResponse(
    val conversation_id: String
)
