/*
 * Carries a nonce string and its lifetime in whole seconds, both read-only.
 */
package app.solsano.messenger.data

data class AdminKeyEnrollChallengeResponse(
    val nonce: String,
    val expires_in_seconds: Int
)
