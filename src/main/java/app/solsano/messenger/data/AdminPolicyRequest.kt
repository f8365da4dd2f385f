/*
 * Combines a visibility mode string with an offline access hour count.
 */
package app.solsano.messenger.data

data class AdminPolicyRequest(
    val visibility_mode: String,
    val offline_access_hours: Int
)
