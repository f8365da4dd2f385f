/*
 * Holds trust flags and a fingerprint, compared by value as a data class.
 */
package app.solsano.messenger.security

data class TrustDecision(
    val trusted: Boolean,
    val firstSeen: Boolean,
    val changed: Boolean,
    val fingerprint: String,
)
