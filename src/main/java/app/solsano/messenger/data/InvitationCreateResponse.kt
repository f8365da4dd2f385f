/*
 * Holds a token, an invitation id and an expiry that may be null.
 */
package app.solsano.messenger.data

data class InvitationCreateResponse(
    val token: String,
    val invitation_id: String,
    val expires_at: String?
)
