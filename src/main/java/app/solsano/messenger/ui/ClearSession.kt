/*
 * Clears the stored session, then replaces UI state with a notice (shown as the error text) and
 * sessionRestoreComplete set.
 */
package app.solsano.messenger.ui

internal suspend fun AppViewModel.clearSession() {
    store.clear()
    _state.value = UiState(error = "Сессия завершена", sessionRestoreComplete = true)
}
