/*
 * Holds the identity and signed pre-key public keys stored for one device.
 */
package app.solsano.messenger.security

data class PersistentDeviceIdentity(
    val deviceId: String,
    val identityPublicKey: String,
    val signedPreKeyPublic: String
)
