/*
 * Carries one device's identity key, its signed prekey with signature, and a batch of one-time
 * prekeys.
 */
package app.solsano.messenger.data

data class PublishPrekeysRequest(
    val device_id: String,
    val identity_key: String,
    val signed_prekey: String,
    val signed_prekey_signature: String,
    val one_time_prekeys: List<OneTimePrekeyDto>
)
