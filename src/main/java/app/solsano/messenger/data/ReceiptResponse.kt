/*
 * Holds a receipt reply in which every field is nullable, so any of them may be absent.
 */
package app.solsano.messenger.data

data class ReceiptResponse(val ok: Boolean?, val message_id: Long?, val delivered_at: String?)
