/*
 * Finishes pending explicit-logout recovery with callbacks that wipe local messages and clear the
 * session; thrown exceptions become a failed Result.
 */
package app.solsano.messenger.ui

import android.app.Application
import app.solsano.messenger.security.ExplicitLogoutRecovery

suspend fun AppViewModel.logoutCleanup(): Result<Unit> = runCatching {
    ExplicitLogoutRecovery.finishPending(
        context = getApplication<Application>(),
        wipeDatabase = { localMessages.wipe() },
        clearSession = { clearSessionAfterCleanup() }
    )
}
