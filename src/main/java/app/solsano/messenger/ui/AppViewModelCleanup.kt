/*
 * Finishes any pending emergency-wipe recovery, passing local message wiping as the callback;
 * thrown exceptions become a failed Result.
 */
package app.solsano.messenger.ui

import android.app.Application
import app.solsano.messenger.security.EmergencyWipeRecovery

suspend fun AppViewModel.cleanupWipe(): Result<Unit> = runCatching {
    EmergencyWipeRecovery.finishPending(getApplication<Application>()) {
        localMessages.wipe()
    }
}
