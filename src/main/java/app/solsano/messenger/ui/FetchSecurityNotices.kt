/*
 * Suspend wrapper that fetches security notices and does nothing else.
 */
package app.solsano.messenger.ui

internal suspend fun AppViewModel.fetchSecurityNoticesOnly() {
    fetchSecurityNotices()
}
