/*
 * When a post-wipe rotation is needed it is the only step; otherwise the compromise retry runs
 * before device preparation.
 */
package app.solsano.messenger.ui

suspend fun AppViewModel.checkStartupAccess() {
    // A pending post-wipe rotation replaces the normal startup path.
    if (wipeGuard.needsPostWipeRotation()) {
        completePostWipeRotation()
        return
    }

    retryPendingCompromise()
    prepareDeviceAfterAuthentication()
}
