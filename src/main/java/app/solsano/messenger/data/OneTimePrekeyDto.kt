/*
 * Pairs a prekey id with its public key, and both strings are required.
 */
package app.solsano.messenger.data

data class OneTimePrekeyDto(
    val id: String,
    val public_key: String
)
