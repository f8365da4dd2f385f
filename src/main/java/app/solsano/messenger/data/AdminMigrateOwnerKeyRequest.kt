/*
 * Carries a public key string and a password string, neither of them optional.
 */
package app.solsano.messenger.data

data class AdminMigrateOwnerKeyRequest(
    val public_key: String,
    val password: String
)
