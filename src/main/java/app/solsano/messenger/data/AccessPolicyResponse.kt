/*
 * Holds the offline access period as a whole number of hours.
 */
package app.solsano.messenger.data

data class AccessPolicyResponse(
    val offline_access_hours: Int
)
