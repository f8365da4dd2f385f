/*
 * Public half of a device's keys plus its identifier, as Base64 strings.
 */
package app.solsano.messenger.security

data class DeviceBundle(
    val deviceId: String,
    val identityPublicKey: String,
    val signedPreKeyPublic: String
)
