/*
 * Sets the lock PIN and duress code; anything thrown yields false instead.
 */
package app.solsano.messenger.ui

import app.solsano.messenger.security.AppLockManager

internal fun configureLock(appLockManager: AppLockManager, pin: String, duress: String): Boolean {
    return runCatching { appLockManager.configure(pin, duress) }.isSuccess
}
