/*
 * Reopens the active conversation if one is set, then refreshes the conversation list.
 */
package app.solsano.messenger.ui

internal fun AppViewModel.reopenActiveChat() {
    _state.value.activeConversation?.let(::openChat)
    refreshConversations()
}
