/*
 * Carries only the device_id string that identifies the device to revoke.
 */
package app.solsano.messenger.data

data class RevokeDeviceRequest(val device_id: String)
