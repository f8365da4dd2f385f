/*
 * Wraps a list of DeviceListItem records, compared by value; an empty list is allowed.
 */
package app.solsano.messenger.data

data class DeviceListResponse(
    val devices: List<DeviceListItem>
)
