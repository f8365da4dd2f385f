/*
 * Pairs an invitation token with username, password, device ID and device keys; every field is
 * required.
 */
package app.solsano.messenger.data

data class AuthV2InvitationRedeemRequest(
    val token: String,
    val username: String,
    val password: String,
    val device_id: String,
    val identity_key: String,
    val signed_prekey: String,
    val device_public_key: String
)
