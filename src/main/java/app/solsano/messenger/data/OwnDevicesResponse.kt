/*
 * Wraps a non-null list of OwnDevice records, which may be empty.
 */
package app.solsano.messenger.data

data class OwnDevicesResponse(
    val devices: List<OwnDevice>
)
