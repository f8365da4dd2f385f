/*
 * Clears the store; passed as the clearSession step of logoutCleanup.
 */
package app.solsano.messenger.ui

suspend fun AppViewModel.clearSessionAfterCleanup() = store.clear()
