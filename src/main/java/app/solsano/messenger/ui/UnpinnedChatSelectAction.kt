/*
 * Toggles this conversation's id in the shared selection set on every call, using the same logic
 * as ChatSelectAction.
 */
package app.solsano.messenger.ui

import androidx.compose.runtime.MutableState
import app.solsano.messenger.data.Conversation

internal class UnpinnedChatSelectAction(
    private val conversation: Conversation,
    private val selectedChats: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        toggleChatSelection(selectedChats, conversation.id)
    }
}
