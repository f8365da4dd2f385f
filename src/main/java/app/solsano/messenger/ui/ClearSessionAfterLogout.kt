/*
 * Clears the store; passed as the clearSession step by logoutResult.
 */
package app.solsano.messenger.ui

suspend fun AppViewModel.clearSessionAfterLogout() = store.clear()
