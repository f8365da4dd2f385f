/*
 * Holds the token of a new authorization, such as an invitation, and an expiry that may be null.
 */
package app.solsano.messenger.data

data class AuthV2AuthorizationResponse(
    val token: String,
    val expires_at: String? = null
)
