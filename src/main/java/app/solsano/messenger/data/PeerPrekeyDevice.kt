/*
 * Describes one peer device's key bundle: one_time_prekey may be null, and crypto_protocol_max
 * defaults to 3 when not given.
 */
package app.solsano.messenger.data

data class PeerPrekeyDevice(
    val device_id: String,
    val identity_key: String,
    val signed_prekey: String,
    val signed_prekey_signature: String,
    val one_time_prekey: OneTimePrekeyDto?,
    val crypto_protocol_max: Int = 3
)
