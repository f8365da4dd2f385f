/*
 * Result of OwnerKeyAccessPolicy.decide; needsSetup is null exactly when message explains a
 * blocked state.
 */
package app.solsano.messenger.ui

internal data class OwnerKeyDecision(
    val needsSetup: Boolean?,
    val action: String,
    val message: String?,
)
