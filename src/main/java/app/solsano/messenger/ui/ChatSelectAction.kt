/*
 * Handler that always toggles this conversation's id in the shared selection set, whether or not
 * selection is already active.
 */
package app.solsano.messenger.ui

import androidx.compose.runtime.MutableState
import app.solsano.messenger.data.Conversation

internal class ChatSelectAction(
    private val conversation: Conversation,
    private val selectedChats: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        toggleChatSelection(selectedChats, conversation.id)
    }
}
