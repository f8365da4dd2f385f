/*
 * Adapts lockSetupAddDigit into a (Char) -> Unit callback for a PIN-setup keypad.
 */
package app.solsano.messenger.ui

import androidx.compose.runtime.MutableState

internal class LockSetupDigitAction(
    private val busy: MutableState<Boolean>,
    private val active: MutableState<Int>,
    private val pin: MutableState<String>,
    private val duress: MutableState<String>,
) : (Char) -> Unit {
    /**
     * The shared state holders let the helper see the current busy flag, active field and both PIN
     * strings on each press.
     */
    override fun invoke(c: Char) = lockSetupAddDigit(
            busy = busy,
            active = active,
            pin = pin,
            duress = duress,
            char = c,
        )
}
