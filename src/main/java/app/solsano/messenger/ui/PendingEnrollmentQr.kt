/*
 * Groups an entry mode with a token and an integer generation.
 */
package app.solsano.messenger.ui

internal data class PendingEnrollmentQr(
    val route: EntryMode,
    val token: String,
    val generation: Int,
)
