/*
 * Reports enrollment state plus an action string.
 */
package app.solsano.messenger.data

data class OwnerKeyStatusResponse(
    val ok: Boolean,
    val enrolled: Boolean,
    val action: String,
    val admin_trusted: Boolean = false,
    val key_device_matches: Boolean = false,
    val key_fingerprint_sha256: String? = null
)
