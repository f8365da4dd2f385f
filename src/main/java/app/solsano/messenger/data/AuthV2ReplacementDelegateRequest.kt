/*
 * Pairs a username with an enabled flag, both required.
 */
package app.solsano.messenger.data

data class AuthV2ReplacementDelegateRequest(
    val username: String,
    val enabled: Boolean,
)
