/*
 * Bundles the server, owner user and authorization ids with the phrase as one immutable value.
 */
package app.solsano.messenger.ui

internal data class OwnerPhraseReplacementSpec(
    val serverId: String,
    val ownerUserId: String,
    val authorizationId: String,
    val phrase: String,
)
