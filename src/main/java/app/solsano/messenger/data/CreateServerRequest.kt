/*
 * Bundles account credentials, a device id and public key material into one request.
 */
package app.solsano.messenger.data

/**
 * crypto_protocol_max is 4 unless a value is given.
 */
data class CreateServerRequest(
    val service_token: String,
    val server: String,
    val username: String,
    val password: String,
    val device_id: String,
    val identity_key: String,
    val signed_prekey: String,
    val device_public_key: String,
    val crypto_protocol_max: Int = 4,
)
