/*
 * Plain value holder for an auth version, a state string and an access token duration.
 */
package app.solsano.messenger.data

data class AuthV2MetaResponse(
    val auth_version: Int,
    val state: String,
    val access_token_seconds: Int,
)
