/*
 * Forwards a realtime conversation id straight to pending-conversation ingestion.
 */
package app.solsano.messenger.ui

internal suspend fun AppViewModel.ingestPendingRealtime(conversationId: String) {
    ingestPendingConversation(conversationId)
}
