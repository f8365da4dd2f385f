/*
 * Wraps one refresh token as the whole content of the request.
 */
package app.solsano.messenger.data

data class AuthV2RefreshRequest(
    val refresh_token: String,
)
