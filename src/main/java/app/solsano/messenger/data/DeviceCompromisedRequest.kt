/*
 * Names a compromised device and its replacement, with reason defaulting to local_security_wipe.
 */
package app.solsano.messenger.data

data class DeviceCompromisedRequest(
    val compromised_device_id: String,
    val replacement_device_id: String,
    val reason: String = "local_security_wipe",
)
