/*
 * Login payload of server, credentials, device ID, challenge and device signature; every field is
 * required.
 */
package app.solsano.messenger.data

data class AuthV2LoginRequest(
    val server: String,
    val username: String,
    val password: String,
    val device_id: String,
    val challenge: String,
    val device_signature: String
)
