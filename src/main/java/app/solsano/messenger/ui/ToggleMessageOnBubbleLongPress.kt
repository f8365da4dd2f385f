/*
 * Long-press handler of the message bubble that passes any non-system message's id to
 * toggleMessageSelection, even when nothing is selected yet.
 */
package app.solsano.messenger.ui

import androidx.compose.runtime.MutableState

internal class ToggleMessageOnBubbleLongPress(
    private val message: ChatUiMessage,
    private val selectedMessages: MutableState<Set<Long>>,
) : Function0<Unit> {
    override operator fun invoke() {
        if (!message.system) {
            toggleMessageSelection(message.id, selectedMessages)
        }
    }
}
