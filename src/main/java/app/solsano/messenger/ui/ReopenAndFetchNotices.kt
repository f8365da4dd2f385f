/*
 * Runs the same reopen-and-refresh steps, then suspends to fetch security notices.
 */
package app.solsano.messenger.ui

internal suspend fun AppViewModel.reopenAndFetchNotices() {
    _state.value.activeConversation?.let(::openChat)
    refreshConversations()
    fetchSecurityNotices()
}
