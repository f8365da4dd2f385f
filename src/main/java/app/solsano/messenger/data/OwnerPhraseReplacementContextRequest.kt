/*
 * Carries the device-replacement token whose owner-phrase authorization context is asked for.
 */
package app.solsano.messenger.data

data class OwnerPhraseReplacementContextRequest(
    val token: String
)
