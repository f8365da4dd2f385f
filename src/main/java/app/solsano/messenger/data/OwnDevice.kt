/*
 * Describes one device by id and keys, and either timestamp may be null.
 */
package app.solsano.messenger.data

data class OwnDevice(
    val device_id: String,
    val identity_key: String,
    val signed_prekey: String,
    val created_at: String?,
    val last_seen_at: String?
)
