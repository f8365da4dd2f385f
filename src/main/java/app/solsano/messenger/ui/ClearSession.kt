/*
 * Clears the stored session, then replaces UI state with a notice and sessionChecked set.
 */
package app.solsano.messenger.ui

internal suspend fun AppViewModel.clearSession() {
    store.clear()
    _state.value = UiState(notice = "Сессия завершена", sessionChecked = true)
}
