/*
 * Builds the chat-list row for items[index]. It resolves the title, selection, unread count and
 * preview, then passes them to ChatListRow with true as the fourth argument, along with remembered
 * open and toggle actions.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.solsano.messenger.data.Conversation
import app.solsano.messenger.security.EncryptedContactNameStore
import app.solsano.messenger.security.EncryptedDraftStore

internal class ConversationRowItem(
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
            // A blank stored contact name falls back to displayUserName(peer_address).
            val title = contactNameStore[c.peer_address].ifBlank { displayUserName(c.peer_address) }
            val selected = selectedChats.value.contains(c.id)
            // A conversation missing from unreadCounts shows 0.
            val unread = state.unreadCounts[c.id] ?: 0
            // A high-security chat shows its fixed label even if a draft exists. Only a non-blank
            // draft gets the draft label. Otherwise vm.chatListPreview supplies the text.
            val preview = when {
                vm.isHighSecurityChat(c.id) -> "Защищённая переписка"
                !draftStore[c.id].isNullOrBlank() -> "Черновик · сохранён на устройстве"
                else -> vm.chatListPreview(c.id)
            }
            // The actions are rebuilt only when their remember keys change.
            ChatListRow(
                c,
                title,
                selected,
                true,
                unread,
                preview,
                remember(c, vm) { ChatTapAction(c, vm, selectedChats) },
                remember(c) { ChatSelectAction(c, selectedChats) }
            )
        }
    }
}
