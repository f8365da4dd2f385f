/*
 * Holds a token, replacement id, username and an expiry that may be null.
 */
package app.solsano.messenger.data

data class DeviceReplacementCreateResponse(
    val token: String,
    val replacement_id: String,
    val username: String,
    val expires_at: String?
)
