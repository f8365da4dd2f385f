/*
 * Immutable record of one device's id, keys and two optional timestamps.
 */
package app.solsano.messenger.data

data class DeviceListItem(
    val device_id: String,
    val identity_key: String,
    val signed_prekey: String,
    val created_at: String?,
    val last_seen_at: String?
)
