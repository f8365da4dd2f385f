/*
 * Calls lock.unlock with the entered PIN and captures any thrown exception as a failed Result.
 */
package app.solsano.messenger.ui

import app.solsano.messenger.security.AppLockManager
import app.solsano.messenger.security.UnlockResult

internal fun unlockOutcome(lock: AppLockManager, entered: String): Result<UnlockResult> =
        runCatching { lock.unlock(entered) }
