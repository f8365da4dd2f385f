/*
 * Long-press handler of the message row that passes the message id and shared selection state to
 * toggleMessageSelection, skipping system messages entirely.
 */
package app.solsano.messenger.ui

import androidx.compose.runtime.MutableState

internal class ToggleMessageOnRowLongPress(
    private val message: ChatUiMessage,
    private val selectedMessages: MutableState<Set<Long>>,
) : Function0<Unit> {
    override operator fun invoke() {
        if (!message.system) {
            toggleMessageSelection(message.id, selectedMessages)
        }
    }
}
