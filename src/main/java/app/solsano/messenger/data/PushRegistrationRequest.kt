/*
 * Pairs a device_id with an fcm_token string; both fields are required and non-null.
 */
package app.solsano.messenger.data

data class PushRegistrationRequest(val device_id: String, val fcm_token: String)
