/*
 * Holds one member's role, external flags, admin-key state and optional last-seen time and id.
 */
package app.solsano.messenger.data

/**
 * Omitted lifecycle_status defaults to active.
 */
data class AdminMemberInfo(
    val username: String,
    val role: String,
    val external_outbound: Boolean,
    val external_inbound: Boolean,
    val can_replace_admin_devices: Boolean = false,
    val wipe_pending: Boolean = false,
    val admin_key_active: Boolean,
    val last_seen_at: String? = null,
    val user_id: String? = null,
    val lifecycle_status: String = "active"
)
