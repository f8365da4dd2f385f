/*
 * Wraps a list of Conversation records in a single object.
 */
package app.solsano.messenger.data

data class ConversationListResponse(val conversations: List<Conversation>)
