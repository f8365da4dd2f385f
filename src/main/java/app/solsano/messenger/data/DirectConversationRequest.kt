/*
 * Single-field value holding an address string; equality compares only that address.
 */
package app.solsano.messenger.data

data class DirectConversationRequest(
    val address: String
)
