/*
 * Adapts lockSetupBackspace into a no-argument callback for the PIN-setup keypad.
 */
package app.solsano.messenger.ui

import androidx.compose.runtime.MutableState

internal class LockSetupBackspaceAction(
    private val busy: MutableState<Boolean>,
    private val active: MutableState<Int>,
    private val pin: MutableState<String>,
    private val duress: MutableState<String>,
) : () -> Unit {
    /**
     * Takes the same four holders as the digit action. Passing both actions the same instances
     * keeps them editing one setup state.
     */
    override fun invoke() = lockSetupBackspace(
            busy = busy,
            active = active,
            pin = pin,
            duress = duress,
        )
}
