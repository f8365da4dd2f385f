/*
 * Value holder for a login result: access and refresh tokens, address, role, trust and security
 * generation, plus optional policy fields.
 */
package app.solsano.messenger.data

/**
 * The last four fields default to null, so one can be built without them.
 */
data class AuthV2LoginResponse(
    val access_token: String,
    val access_expires_in: Int,
    val refresh_token: String,
    val refresh_expires_at: String?,
    val address: String,
    val role: String,
    val admin_trust: String,
    val security_generation: Long,
    val offline_limit_seconds: Int? = null,
    val auth_policy_version: Int? = null,
    val server_contact_at: String? = null,
    val offline_lease: String? = null,
)
