/*
 * Summarizes a peer's security status across all of its active devices.
 */
package app.solsano.messenger.security

data class PeerSecurityInfo(
    val keyTransparency: Boolean,
    val identityChanged: Boolean,
    val safetyNumber: String?,
    val deviceCount: Int,
)
