/*
 * Carries three strings, server_id, user_id and address, compared and copied by value.
 */
package app.solsano.messenger.data

data class UserLookupResponse(
    val server_id: String,
    val user_id: String,
    val address: String
)
