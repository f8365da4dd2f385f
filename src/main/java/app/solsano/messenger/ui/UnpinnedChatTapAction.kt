/*
 * Behaves the same as ChatTapAction. When any chat is selected, it toggles this conversation's id
 * in the shared selection set; otherwise it opens the conversation through the view model.
 */
package app.solsano.messenger.ui

import androidx.compose.runtime.MutableState
import app.solsano.messenger.data.Conversation

internal class UnpinnedChatTapAction(
    private val conversation: Conversation,
    private val vm: AppViewModel,
    private val selectedChats: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // While any chat is selected, a tap toggles selection instead of opening the chat
        if (selectedChats.value.isNotEmpty()) {
            toggleChatSelection(selectedChats, conversation.id)
        } else {
            vm.openChat(conversation)
        }
    }
}
