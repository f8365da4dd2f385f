/*
 * Matches the login result minus refresh token, refresh expiry, address and role; the last four
 * fields also default to null.
 */
package app.solsano.messenger.data

data class AuthV2RefreshResponse(
    val access_token: String,
    val access_expires_in: Int,
    val admin_trust: String,
    val security_generation: Long,
    val offline_limit_seconds: Int? = null,
    val auth_policy_version: Int? = null,
    val server_contact_at: String? = null,
    val offline_lease: String? = null,
)
