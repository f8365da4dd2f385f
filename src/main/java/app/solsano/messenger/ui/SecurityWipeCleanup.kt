/*
 * Calls EmergencyWipeRecovery.finishPending with a callback that wipes local messages, returning
 * any thrown failure as a Result.
 */
package app.solsano.messenger.ui

import android.app.Application
import app.solsano.messenger.security.EmergencyWipeRecovery

internal fun AppViewModel.securityWipeCleanup(): Result<Unit> = runCatching {
    EmergencyWipeRecovery.finishPending(getApplication<Application>()) {
        localMessages.wipe()
    }
}
