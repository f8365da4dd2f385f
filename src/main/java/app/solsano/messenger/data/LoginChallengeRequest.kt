/*
 * Groups the server, username and device_id strings, all required and non-null.
 */
package app.solsano.messenger.data

data class LoginChallengeRequest(
    val server: String,
    val username: String,
    val device_id: String
)
