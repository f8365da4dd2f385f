/*
 * A single conversation record, where every field except id and kind is nullable.
 */
package app.solsano.messenger.data

data class Conversation(val id: String, val kind: String, val created_at: String?, val peer_address: String?, val last_message_id: Long?, val last_message_at: String?)
