/*
 * Pairs a MessageDto list with next_before_id, which may be null.
 */
package app.solsano.messenger.data

data class HistoryResponse(
    val messages: List<MessageDto>,
    val next_before_id: Long?
)
