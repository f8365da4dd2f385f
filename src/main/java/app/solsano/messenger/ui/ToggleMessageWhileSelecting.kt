/*
 * Handler that forwards a non-system message to toggleMessageSelection only while the
 * selection set is non-empty, so it never starts a selection from an empty set.
 */
package app.solsano.messenger.ui

import androidx.compose.runtime.MutableState

internal class ToggleMessageWhileSelecting(
    private val message: ChatUiMessage,
    private val selectedMessages: MutableState<Set<Long>>,
) : Function0<Unit> {
    override operator fun invoke() {
        if (!message.system &&
            selectedMessages.value.isNotEmpty()
        ) {
            toggleMessageSelection(message.id, selectedMessages)
        }
    }
}
