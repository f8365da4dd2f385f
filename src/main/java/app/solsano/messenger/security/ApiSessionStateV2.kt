/*
 * Five API session states, from none and ready through refreshing, unavailable and revoked.
 */
package app.solsano.messenger.security

enum class ApiSessionStateV2 {
    NONE,
    READY,
    REFRESHING,
    UNAVAILABLE,
    REVOKED,
}
