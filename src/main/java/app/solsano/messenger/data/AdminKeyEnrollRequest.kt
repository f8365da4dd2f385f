/*
 * Bundles a password, public key, nonce and signature into one immutable request.
 */
package app.solsano.messenger.data

data class AdminKeyEnrollRequest(
    val password: String,
    val public_key: String,
    val nonce: String,
    val signature: String
)
