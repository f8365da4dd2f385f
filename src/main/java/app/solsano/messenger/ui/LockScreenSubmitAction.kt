/*
 * Wraps lockScreenSubmit as a no-argument callback, so a button or key handler can trigger PIN
 * submission with all the state and outcome callbacks it needs.
 */
package app.solsano.messenger.ui

import androidx.compose.runtime.MutableState

import app.solsano.messenger.security.AppLockManager

import kotlinx.coroutines.CoroutineScope

/**
 * expectedLockEpoch is a plain Long fixed at construction. Each instance therefore always passes
 * the epoch it was built with.
 */
internal class LockScreenSubmitAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val pin: MutableState<String>,
    private val message: MutableState<String>,
    private val expectedLockEpoch: Long,
    private val onUnlocked: () -> Unit,
    private val onMasterUnlocked: () -> Unit,
    private val onDuressWipe: () -> Unit,
    private val onSilentWipe: () -> Unit,
    private val lock: AppLockManager,
) : () -> Unit {
    /**
     * Each call forwards the same captured objects. Because the MutableState holders are
     * references, lockScreenSubmit sees their values as they are at call time.
     */
    override fun invoke() = lockScreenSubmit(
            scope = scope,
            busy = busy,
            pin = pin,
            message = message,
            expectedLockEpoch = expectedLockEpoch,
            onUnlocked = onUnlocked,
            onMasterUnlocked = onMasterUnlocked,
            onDuressWipe = onDuressWipe,
            onSilentWipe = onSilentWipe,
            lock = lock,
        )
}
