/*
 * Holds the single role for a new invitation, defaulting to "member".
 */
package app.solsano.messenger.data

data class AuthV2InvitationCreateRequest(
    val role: String = "member"
)
