/*
 * The server's policy as the admin dashboard shows it: who may be found and how many hours a
 * device may stay offline.
 */
package app.solsano.messenger.data

data class AdminServerInfo(
    val visibility_mode: String,
    val offline_access_hours: Int
)
