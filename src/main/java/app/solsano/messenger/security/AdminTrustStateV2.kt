/*
 * Three trust states: active, awaiting provider approval, or revoked.
 */
package app.solsano.messenger.security

enum class AdminTrustStateV2 {
    ACTIVE,
    PROVIDER_APPROVAL_REQUIRED,
    REVOKED,
}
