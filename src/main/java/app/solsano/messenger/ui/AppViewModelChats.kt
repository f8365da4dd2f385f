/*
 * AppViewModel's chat members: the conversation list with previews and unread counts, opening a
 * chat (history decrypted end to end and kept in the local store, delivered receipts, safety
 * number), sending and revoking, high-security presentation, pinned chats, security notices and
 * the realtime events that keep all of it current.
 */
package app.solsano.messenger.ui

import android.content.Context
import androidx.lifecycle.viewModelScope
import app.solsano.messenger.data.Conversation
import app.solsano.messenger.data.DirectConversationRequest
import app.solsano.messenger.data.MessageDto
import app.solsano.messenger.data.SendMessageRequest
import app.solsano.messenger.realtime.RealtimeEvent
import app.solsano.messenger.security.HighSecurityChatStore
import app.solsano.messenger.security.HighSecurityPolicy
import app.solsano.messenger.security.LocalVault
import app.solsano.messenger.storage.LocalMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.time.Instant
import java.util.UUID

private const val PINNED_CHATS = "pinned_chats_v1"

/** Last-read message ids per conversation; a UI cache that the wipes clear with "sconnect_ui". */
private fun AppViewModel.readMarks() = app.getSharedPreferences("sconnect_ui", Context.MODE_PRIVATE)

internal suspend fun AppViewModel.fetchConversationList(): List<Conversation> =
    api.conversations().conversations.sortedByDescending { it.last_message_at.orEmpty() }
        .also { list -> _state.update { it.copy(conversations = list) } }

/** Reloads the list and takes in every conversation whose newest message is not stored yet. */
internal suspend fun AppViewModel.loadConversations() {
    for (conversation in fetchConversationList()) {
        val newest = conversation.last_message_id ?: continue
        val stored = localMessages.messages(conversation.id).maxOfOrNull { it.serverMessageId } ?: 0L
        if (newest > stored) ingestConversation(conversation) else recount(conversation.id)
    }
}

private fun createdMs(dto: MessageDto): Long =
    dto.created_at?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: Long.MAX_VALUE

/**
 * Fetches the conversation's history back to what is already stored, decrypts each new message
 * from the peer once (the ratchet moves on, so the plaintext is kept in the local store), sends
 * its delivered receipt, and takes over revocations and receipts of stored messages. Messages
 * this device cannot read are skipped: its own sent from other devices, and those from before the
 * history cutoff that a wipe or a new device sets.
 */
internal suspend fun AppViewModel.ingestConversation(conversation: Conversation) {
    val peer = conversation.peer_address ?: return
    val me = _state.value.ownUserId ?: return
    val stored = localMessages.messages(conversation.id).associateBy { it.serverMessageId }
    val newestStored = stored.keys.maxOrNull() ?: 0L
    val cutoff = wipeGuard.cutoffMs()
    val fetched = ArrayList<MessageDto>()
    var before: Long? = null
    do {
        val page = api.history(conversation.id, beforeId = before)
        fetched += page.messages
        before = page.next_before_id
        val oldest = page.messages.minByOrNull { it.id } ?: break
    } while (before != null && oldest.id > newestStored && createdMs(oldest) >= cutoff)

    val fresh = ArrayList<LocalMessage>()
    var identityChanged = false
    for (dto in fetched.distinctBy { it.id }.sortedBy { it.id }) {
        val known = stored[dto.id]
        if (known != null) {
            if (dto.revoked_at != null && !known.revoked) localMessages.markRevoked(dto.id)
            if (dto.delivered_at != null && !known.delivered) localMessages.markDelivered(dto.id)
            continue
        }
        if (dto.sender_user_id == me || createdMs(dto) < cutoff) continue
        val revoked = dto.revoked_at != null
        val body = if (revoked) "" else try {
            crypto.decryptFromPeer(peer, dto.ciphertext ?: continue)
        } catch (e: Exception) {
            // Left unstored, so it is read again once the changed key has been confirmed.
            if (e.message?.contains("identity key changed") == true) identityChanged = true
            continue
        }
        fresh += LocalMessage(dto.id, conversation.id, body, false, dto.created_at, revoked, delivered = true)
        if (dto.delivered_at == null && !revoked) markDelivered(dto)
    }
    if (fresh.isNotEmpty()) localMessages.upsert(fresh)
    if (_state.value.activeConversation?.id == conversation.id) {
        showMessages(conversation.id)
        if (identityChanged) _state.update { it.copy(identityChanged = true, e2eeReady = false) }
    } else {
        recount(conversation.id)
    }
}

private fun preview(message: LocalMessage): String =
    if (message.revoked) "Удалено" else ReplyFormatter.quote(message.body)

/** Updates the preview and unread count of a conversation that is not on screen. */
private fun AppViewModel.recount(conversationId: String) {
    val messages = localMessages.messages(conversationId)
    messages.lastOrNull()?.let { previews[conversationId] = preview(it) }
    val read = readMarks().getLong(conversationId, 0L)
    val unread = messages.count { !it.mine && !it.system && it.serverMessageId > read }
    _state.update {
        it.copy(unreadCounts = if (unread > 0) it.unreadCounts + (conversationId to unread) else it.unreadCounts - conversationId)
    }
}

/** Shows the stored messages of the open conversation and marks them read. */
private fun AppViewModel.showMessages(conversationId: String) {
    // Read within the update: when a concurrent call changed the state meanwhile, the update runs
    // again, so a list read earlier never replaces a newer one.
    var messages = emptyList<LocalMessage>()
    _state.update { state ->
        messages = localMessages.messages(conversationId)
        val shown = messages.map { ChatUiMessage(it.serverMessageId, it.body, it.mine, it.createdAt, it.revoked, it.system, it.delivered) }
        if (state.activeConversation?.id != conversationId) state
        else state.copy(messages = shown, unreadCounts = state.unreadCounts - conversationId)
    }
    messages.lastOrNull()?.let {
        previews[conversationId] = preview(it)
        readMarks().edit().putLong(conversationId, it.serverMessageId).apply()
    }
}

internal fun AppViewModel.openConversation(conversation: Conversation) {
    // Reopening the chat already shown (after a receipt or revoke) keeps what it shows meanwhile.
    val reopening = _state.value.activeConversation?.id == conversation.id
    _state.update {
        if (reopening) it.copy(screen = Screen.CHAT, activeConversation = conversation)
        else it.copy(
            screen = Screen.CHAT, activeConversation = conversation, messages = emptyList(), safetyNumber = null,
            identityChanged = false, e2eeReady = false, peerDeviceCount = 0, revealedMessageId = null, error = null,
        )
    }
    work("Не удалось загрузить чат") {
        if (!reopening) showMessages(conversation.id)
        ingestConversation(conversation)
        // Also on a reopen: a security notice reopens the chat, and a changed key must show at once.
        updatePeerSecurity(conversation)
    }
}

private suspend fun AppViewModel.updatePeerSecurity(conversation: Conversation) {
    val peer = conversation.peer_address ?: return
    val (verified, changed, number, devices) = crypto.peerSecurityInfo(peer)
    _state.update {
        if (it.activeConversation?.id != conversation.id) it
        else it.copy(safetyNumber = number, identityChanged = changed, peerDeviceCount = devices, e2eeReady = verified && !changed)
    }
}

fun AppViewModel.refreshSafetyNumber() {
    val conversation = _state.value.activeConversation ?: return
    work("Номер пока недоступен") { updatePeerSecurity(conversation) }
}

/** Accepts the peer's new keys after the user compared the safety number; messaging resumes. */
fun AppViewModel.confirmPeerKeyChange() {
    val conversation = _state.value.activeConversation ?: return
    val peer = conversation.peer_address ?: return
    work("Не удалось подтвердить новый ключ", busy = true) {
        crypto.trustCurrentPeerIdentity(peer)
        updatePeerSecurity(conversation)
        ingestConversation(conversation)
    }
}

fun AppViewModel.startDirectChat(address: String) {
    val target = address.trim()
    val refusal = when {
        target.isEmpty() -> "Не указан пользователь"
        target.removePrefix("#").equals(_state.value.address.removePrefix("#"), ignoreCase = true) -> "Нельзя создать чат с самим собой"
        else -> null
    }
    if (refusal != null) {
        _state.update { it.copy(error = refusal) }
        return
    }
    work("Пользователь не найден", busy = true) {
        api.findUser(target)
        val id = api.createDirect(DirectConversationRequest(target)).conversation_id
        openConversation(fetchConversationList().firstOrNull { it.id == id } ?: Conversation(id, "direct", null, target, null, null))
    }
}

fun AppViewModel.chatListPreview(conversationId: String): String = previews[conversationId].orEmpty()

/**
 * Sends [text] (with a one-line quote of [replyTo]) end to end, after any send still running;
 * [onSent] runs on the main thread once the message is stored and shown, never on a failure.
 */
fun AppViewModel.sendMessage(text: String, replyTo: ChatUiMessage? = null, onSent: (() -> Unit)? = null) {
    val conversation = _state.value.activeConversation ?: return
    val peer = conversation.peer_address ?: return
    val body = ReplyFormatter.compose(replyTo?.text, text)
    if (body.isBlank()) return
    work("Нет подтверждения отправки. Текст сохранён в поле ввода. Проверьте чат перед повтором: сообщение могло дойти.") {
        sendQueue.withLock {
            val wire = try {
                crypto.encryptForPeer(peer, body)
            } catch (e: IllegalArgumentException) {
                if (e.message?.contains("identity key changed") != true) throw e
                _state.update { it.copy(identityChanged = true, e2eeReady = false) }
                throw AppViewModel.UserMessage("Необходимо проверить ключи")
            }
            val sent = api.sendMessage(SendMessageRequest(conversation.id, UUID.randomUUID().toString(), wire))
            localMessages.upsert(listOf(LocalMessage(sent.id, conversation.id, body, true, sent.created_at, false, sent.delivered_at != null)))
            showMessages(conversation.id)
        }
        onSent?.let { onMain(it) }
    }
}

/** Revokes the messages for both sides. */
fun AppViewModel.revokeMessages(messageIds: Collection<Long>) {
    val conversation = _state.value.activeConversation ?: return
    work("Не удалось отозвать сообщение") {
        for (id in messageIds) {
            api.revoke(id)
            localMessages.markRevoked(id)
        }
        showMessages(conversation.id)
    }
}

/** Global high security (the settings switch) or this chat's own. */
fun AppViewModel.isHighSecurityChat(conversationId: String): Boolean = HighSecurityPolicy.effective(
    app.getSharedPreferences("solsano_security", Context.MODE_PRIVATE).getBoolean("high_security", false),
    HighSecurityChatStore(app).isProtected(conversationId),
)

fun AppViewModel.setHighSecurityChat(conversationId: String, enabled: Boolean) {
    runCatching { HighSecurityChatStore(app).setProtected(conversationId, enabled) }
        .onFailure { _state.update { it.copy(error = "Не удалось сохранить защиту чата") } }
    refreshHighSecurityPresentation()
}

/** Opens a concealed message for ten seconds. */
fun AppViewModel.revealHighSecurityMessage(messageId: Long) {
    _state.update { it.copy(revealedMessageId = messageId) }
    viewModelScope.launch {
        delay(10_000)
        _state.update { if (it.revealedMessageId == messageId) it.copy(revealedMessageId = null) else it }
    }
}

/** Conceals what is open and makes rows that ask isHighSecurityChat draw again. */
fun AppViewModel.refreshHighSecurityPresentation() =
    _state.update { it.copy(revealedMessageId = null, highSecurityRevision = it.highSecurityRevision + 1) }

/** Pinned conversation ids, sealed in the local vault. */
fun AppViewModel.pinnedChats(): Set<String> = runCatching {
    LocalVault(app).get(PINNED_CHATS)?.toString(Charsets.UTF_8)?.split('\n')?.filter { it.isNotEmpty() }?.toSet()
}.getOrNull() ?: emptySet()

/** Unpins the given chats when all of them are pinned, else pins them all. */
fun AppViewModel.togglePinnedChats(conversationIds: Set<String>) {
    val pinned = pinnedChats().let { if (it.containsAll(conversationIds)) it - conversationIds else it + conversationIds }
    runCatching {
        val vault = LocalVault(app)
        if (pinned.isEmpty()) vault.delete(PINNED_CHATS) else vault.put(PINNED_CHATS, pinned.joinToString("\n").toByteArray())
    }.onFailure { _state.update { it.copy(error = "Не удалось сохранить изменения") } }
    _state.update { it.copy(highSecurityRevision = it.highSecurityRevision + 1) }
}

internal suspend fun AppViewModel.loadSecurityNotices() = noticeFetch.withLock {
    val notices = api.securityNotices().notices.sortedWith(SecurityNoticeComparator())
    _state.update { it.copy(securityNotices = notices) }
}

/** Routes a realtime event to the view model's realtime entry points. */
internal fun AppViewModel.onRealtimeEvent(event: RealtimeEvent) {
    viewModelScope.launch(Dispatchers.IO) {
        runCatching {
            when (event) {
                is RealtimeEvent.Message ->
                    JSONObject(event.json).optString("conversation_id").takeIf { it.isNotBlank() }
                        ?.let { ingestPendingRealtime(it) } ?: realtimeRefresh()
                is RealtimeEvent.Receipt, is RealtimeEvent.Revoked -> reopenActiveChat()
                is RealtimeEvent.SecurityNotice -> reopenAndFetchNotices()
                is RealtimeEvent.DeviceRevoked -> {
                    val revoked = JSONObject(event.json).optString("device_id")
                    if (revoked.isBlank() || revoked == _state.value.currentDeviceId) {
                        // This device was revoked: its session is over, and the calls still running
                        // end first, so none of their failures replaces the notice.
                        withContext(NonCancellable) { endSessionWork(); clearSession() }
                    } else if (_state.value.screen == Screen.DEVICES) {
                        loadOwnDevices()
                    }
                }
                is RealtimeEvent.Hello -> realtimeRefresh()
            }
        }
    }
}
