/*
 * Takes the application and view model explicitly and finishes pending explicit-logout recovery,
 * wiping local messages and clearing the session; exceptions return as a failed Result.
 */
package app.solsano.messenger.ui

import android.app.Application
import app.solsano.messenger.security.ExplicitLogoutRecovery

suspend fun logoutResult(app: Application, model: AppViewModel): Result<Unit> = runCatching {
    ExplicitLogoutRecovery.finishPending(
        context = app,
        wipeDatabase = { model.localMessages.wipe() },
        clearSession = { model.clearSessionAfterLogout() }
    )
}
