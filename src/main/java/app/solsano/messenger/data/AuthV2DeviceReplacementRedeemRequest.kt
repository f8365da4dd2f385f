/*
 * Carries a replacement token, password and a device's keys; the four recovery and signature
 * fields default to null when omitted.
 */
package app.solsano.messenger.data

data class AuthV2DeviceReplacementRedeemRequest(
    val token: String,
    val password: String,
    val device_id: String,
    val identity_key: String,
    val signed_prekey: String,
    val device_public_key: String,
    val recovery_public_key: String? = null,
    val recovery_signature: String? = null,
    val device_auth_signature: String? = null,
    val recovery_phrase_confirmed: Boolean? = null
)
