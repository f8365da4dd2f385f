/*
 * Immutable holder for a single required challenge string.
 */
package app.solsano.messenger.data

data class LoginChallengeResponse(
    val challenge: String
)
