/*
 * Holds a logged-in flag and role string, plus optional policy fields.
 */
package app.solsano.messenger.data

/**
 * Every field after role defaults to null when omitted.
 */
data class AuthV2StateResponse(val logged_in: Boolean, val role: String, val offline_limit_seconds: Int? = null,
val auth_policy_version: Int? = null,
val server_contact_at:String?=null,
val security_generation:Long?=null,
val admin_trust:String?=null,
val admin_trusted:Boolean?=null,
val offline_lease:String?=null)
