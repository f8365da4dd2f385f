/*
 * Names the member an admin action (promote, demote, remove, revoke) applies to.
 */
package app.solsano.messenger.data

data class AdminUsernameRequest(
    val username: String
)
