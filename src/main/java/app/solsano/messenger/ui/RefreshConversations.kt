/*
 * Realtime entry point that only triggers a conversation list refresh.
 */
package app.solsano.messenger.ui

internal fun AppViewModel.realtimeRefresh() { refreshConversations() }
