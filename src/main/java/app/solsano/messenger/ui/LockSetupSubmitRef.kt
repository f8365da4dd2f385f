/*
 * Wraps the lock-setup submit call as a no-argument function object, so a click handler can hold
 * one instance that carries the scope, state holders and callback it needs.
 */
package app.solsano.messenger.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class LockSetupSubmitRef(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val active: MutableState<Int>,
    private val error: MutableState<String?>,
    private val pin: MutableState<String>,
    private val duress: MutableState<String>,
    private val onConfigured: suspend (String, String?) -> Boolean
) : () -> Unit {
    /**
     * Each call passes the state holders themselves, not snapshots of their values.
     */
    override fun invoke() {
        lockSetupSubmit(
            scope = scope,
            busy = busy,
            active = active,
            error = error,
            pin = pin,
            duress = duress,
            onConfigured = onConfigured
        )
    }
}
