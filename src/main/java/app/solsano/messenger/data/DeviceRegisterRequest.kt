/*
 * Carries a device's id and keys; crypto_protocol_max is 4 unless the caller passes another value.
 */
package app.solsano.messenger.data

data class DeviceRegisterRequest(
    val device_id: String,
    val identity_key: String,
    val signed_prekey: String,
    val crypto_protocol_max: Int = 4
)
