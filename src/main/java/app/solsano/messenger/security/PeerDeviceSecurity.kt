package app.solsano.messenger.security

/**
 * Security state of one individual peer device.
 */
data class PeerDeviceSecurity(
    val deviceId: String,
    val signatureValid: Boolean,
    val identityChanged: Boolean,
    val firstSeen: Boolean,
    val fingerprint: String,
)
