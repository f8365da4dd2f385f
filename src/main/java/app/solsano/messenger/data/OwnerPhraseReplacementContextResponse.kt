/*
 * Holds an authorization context with a generation number and expiry, and every field is required.
 */
package app.solsano.messenger.data

data class OwnerPhraseReplacementContextResponse(
    val ok: Boolean,
    val server_id: String,
    val owner_user_id: String,
    val authorization_id: String,
    val generation: Int,
    val expires_at: String
)
