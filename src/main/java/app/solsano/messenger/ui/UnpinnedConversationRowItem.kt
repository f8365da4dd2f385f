/*
 * Draws the chat-list row at the given index from the conversation's stores and view-model state. It
 * hands ChatListRow false as its fourth argument, plus UnpinnedChatTapAction and UnpinnedChatSelectAction
 * kept across recompositions.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.solsano.messenger.data.Conversation
import app.solsano.messenger.security.EncryptedContactNameStore
import app.solsano.messenger.security.EncryptedDraftStore

internal class UnpinnedConversationRowItem(
    private val items: List<Conversation>,
    private val contactNameStore: EncryptedContactNameStore,
    private val state: UiState,
    private val vm: AppViewModel,
    private val draftStore: EncryptedDraftStore,
    private val selectedChats: MutableState<Set<String>>
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        scope.apply {
            val c = items[index]
            // The contact name store is tried first, and displayUserName is used when that name is
            // blank.
            val title = contactNameStore[c.peer_address].ifBlank { displayUserName(c.peer_address) }
            // Reading selectedChats.value here recomposes the row when the selection set changes.
            val selected = selectedChats.value.contains(c.id)
            // No unreadCounts entry means an unread count of 0.
            val unread = state.unreadCounts[c.id] ?: 0
            // The high-security check comes first, so its label hides any draft. A null or blank
            // draft drops through to the view model's preview.
            val preview = when {
                vm.isHighSecurityChat(c.id) -> "Защищённая переписка"
                !draftStore[c.id].isNullOrBlank() -> "Черновик · сохранён на устройстве"
                else -> vm.chatListPreview(c.id)
            }
            // UnpinnedChatTapAction is remembered on c and vm, while the toggle action is
            // remembered on c alone.
            ChatListRow(
                c,
                title,
                selected,
                false,
                unread,
                preview,
                remember(c, vm) { UnpinnedChatTapAction(c, vm, selectedChats) },
                remember(c) { UnpinnedChatSelectAction(c, selectedChats) }
            )
        }
    }
}
