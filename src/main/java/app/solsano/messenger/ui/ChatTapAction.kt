/*
 * Click handler for a chat row, written as a function object that holds the conversation, the view
 * model and the shared selection set. It either opens the chat or toggles the chat's selection.
 */
package app.solsano.messenger.ui

import androidx.compose.runtime.MutableState
import app.solsano.messenger.data.Conversation

internal class ChatTapAction(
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
