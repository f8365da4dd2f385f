/*
 * Chat jobs J10-J14, J17 and J19, each driven like a user from MainActivity against the backend
 * stand-in, with a Peer (a second member whose envelopes the test makes with the app's crypto
 * classes) on the other side: the chat list, a new direct chat, opening a chat (history, receipts,
 * safety number, a changed key), sending with a reply, revoking, high security, security notices.
 */
package app.solsano.messenger.jobs

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import app.solsano.messenger.JobHarness
import app.solsano.messenger.security.SafetyNumber
import app.solsano.messenger.ui.displayUserName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    @get:Rule val rule = createComposeRule()
    private lateinit var h: JobHarness

    /**
     * onNode requires exactly one settable text field on screen. Inside an open chat that is the
     * message field, or on the list the search field.
     */
    private fun input(): SemanticsNodeInteraction = rule.onNode(hasSetTextAction())

    @Test fun j10ChatListNamesPreviewsDraftsUnreadSearchFiltersSelection() {
        h = signedIn(rule)
        val a = Peer.invitedBy(h.vm)
        val b = Peer.invitedBy(h.vm)
        val nameA = displayUserName(a.address)
        val nameB = displayUserName(b.address)
        a.send("Привет от A")
        b.send("Привет от B")
        h.waitFor("Привет от A")
        h.waitFor("Привет от B")
        // All three texts must sit in one merged node, the row of A. Its unread count is 1.
        rule.onNode(hasText(nameA) and hasText("Привет от A") and hasText("1")).assertExists()
        // The filter's count is 2 at this point: one unread chat each from A and B.
        rule.onNode(hasText("Непрочитанные") and hasText(" 2")).assertExists()
        // Reading B's chat clears its count; the text left in its field becomes the draft.
        h.openChat(b, "Привет от B")
        input().performTextInput("недописанное")
        rule.onNodeWithContentDescription("Назад к чатам").performClick()
        h.waitFor("Черновик · сохранён на устройстве")
        rule.onNode(hasText(nameB) and hasText("Черновик · сохранён на устройстве")).assertExists()
        // B's chat was read, so the unread filter must hide B while A, still unread, stays.
        h.click("Непрочитанные")
        h.gone(nameB)
        h.node(nameA)
        h.click("Закреплённые")
        h.waitFor("Здесь пока пусто")
        h.click("Все")
        // A long press selects rather than opens, which enables the pin action for the selected
        // row.
        rule.onNodeWithText(nameA).performTouchInput { longClick() }
        h.waitFor("1 выбрано")
        rule.onNodeWithContentDescription("Закрепить / открепить").performClick()
        h.click("Закреплённые")
        h.node(nameA)
        h.gone(nameB)
        h.click("Все")
        // The search field is the only settable field on the list, and typing B's name hides A.
        rule.onNode(hasSetTextAction()).performTextInput(nameB)
        h.gone(nameA)
        h.node(nameB)
        rule.onNodeWithContentDescription("Очистить поиск").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("нет-такого")
        h.waitFor("Ничего не найдено")
    }

    @Test fun j11NewDirectChatWithAnAddress() {
        h = signedIn(rule)
        val peer = Peer.invitedBy(h.vm)
        rule.onNodeWithContentDescription("Новый чат").performClick()
        // Keeps the server part before '@' and asks for an unknown user on the same server, so the
        // lookup fails with "not found" rather than a wrong server.
        h.type("Адрес", "${h.state.address.substringBefore('@')}@nobody")
        rule.onNodeWithText("Начать").performClick()
        h.waitFor("Пользователь не найден")
        rule.onNodeWithContentDescription("Новый чат").performClick()
        h.type("Адрес", peer.address)
        rule.onNodeWithText("Начать").performClick()
        h.waitFor("Сообщение")
        h.node(displayUserName(peer.address))
        rule.onNodeWithContentDescription("Назад к чатам").assertExists()
        // The opened conversation is the same one the peer computes for this pair.
        assertEquals(peer.chat(), h.state.activeConversation?.id)
    }

    @Test fun j12OpenChatDecryptsHistorySendsReceiptsShowsSafetyNumberAndConfirmsChangedKey() {
        h = signedIn(rule)
        val peer = Peer.invitedBy(h.vm)
        peer.send("первое")
        peer.send("второе")
        h.openChat(peer, "второе")
        h.node("первое")
        rule.waitUntil(20_000) { peer.history().all { !it.isNull("delivered_at") } }
        val appUser = peer.call("api/v1/users/find?address=${h.state.address}").getString("user_id")
        // The app's identity key is read from the server as the peer sees it. With the peer's key
        // it gives the safety number the dialog must show.
        val appIdentity = peer.call("api/v1/devices/$appUser").getJSONArray("devices").getJSONObject(0).getString("identity_key")
        rule.onNodeWithContentDescription("Меню").performClick()
        h.click("Safety Number и состояние E2EE")
        h.waitFor(SafetyNumber.calculate(appIdentity, peer.identity.publicB64))
        rule.onNodeWithText("OK").performClick()

        // After the key change the new message stays hidden until the user confirms. The screen
        // shows the safety number computed with the peer's new key.
        peer.changeIdentity()
        peer.send("с новым ключом")
        h.waitFor("Я проверил новый ключ")
        h.node("Необходимо проверить ключи")
        h.node(SafetyNumber.calculate(appIdentity, peer.identity.publicB64))
        assertTrue(rule.onAllNodes(hasText("с новым ключом")).fetchSemanticsNodes().isEmpty())
        h.click("Я проверил новый ключ")
        h.waitFor("с новым ключом")
        h.gone("Я проверил новый ключ")
        h.sendText("ключ сверен")
        // Exactly one message reached the peer, sent after the confirmation.
        assertEquals(listOf("ключ сверен"), peer.received())
    }

    @Test fun j13SendTextEndToEndWithQuotedReply() {
        h = signedIn(rule)
        val peer = Peer.invitedBy(h.vm)
        peer.send("Как дела?")
        h.openChat(peer, "Как дела?")
        h.sendText("Хорошо")
        h.waitFor("Хорошо")
        rule.onNodeWithText("Как дела?").performTouchInput { longClick() }
        rule.onNodeWithContentDescription("Ответить").performClick()
        h.waitFor("Ответ на сообщение")
        h.sendText("А у тебя?")
        // A quoted reply is shown as "↪ quote" plus a newline and the text, and the peer receives
        // the same string.
        h.waitFor("↪ Как дела?\nА у тебя?")
        val relayed = peer.history().filter { it.optString("sender_user_id") != peer.userId }.map { it.getString("ciphertext") }
        assertFalse(relayed.any { "Хорошо" in it || "тебя" in it })
        assertEquals(listOf("Хорошо", "↪ Как дела?\nА у тебя?"), peer.received())
    }

    @Test fun j14SelectedMessagesAreRevokedForBothSides() {
        h = signedIn(rule)
        val peer = Peer.invitedBy(h.vm)
        peer.send("начнём")
        h.openChat(peer, "начнём")
        h.sendText("лишнее")
        h.waitFor("лишнее")
        rule.onNodeWithText("лишнее").performTouchInput { longClick() }
        h.waitFor("1 выбрано")
        rule.onNodeWithContentDescription("Отозвать").performClick()
        h.waitFor("Удалено")
        h.gone("лишнее")
        h.node("начнём")
        // single: exactly one message from the app is stored. Revoking sets revoked_at and removes
        // its ciphertext on the server.
        val mine = peer.history().single { it.optString("sender_user_id") != peer.userId }
        assertFalse(mine.isNull("revoked_at"))
        assertTrue(mine.isNull("ciphertext"))
    }

    @Test fun j17HighSecurityChatHidesTextUntilTapped() {
        h = signedIn(rule)
        val peer = Peer.invitedBy(h.vm)
        peer.send("секрет")
        h.openChat(peer, "секрет")
        rule.onNodeWithContentDescription("Меню").performClick()
        // The message hides at once in the open chat, and the bar shows the chat's mode.
        h.click("High Security для этого чата")
        h.waitFor("Сообщение закрыто")
        h.gone("секрет")
        h.node("High Security · сообщения скрыты")
        h.click("Сообщение закрыто")
        h.waitFor("секрет")
        rule.onNodeWithContentDescription("Назад к чатам").performClick()
        h.waitFor("Защищённая переписка")
        // Back on the list the preview also keeps the text hidden.
        h.gone("секрет")
    }

    @Test fun j19SecurityNoticesFetchedAndShownInIdOrder() {
        h = signedIn(rule)
        val a = Peer.invitedBy(h.vm)
        val b = Peer.invitedBy(h.vm)
        // Their first messages open the chats that the notices go through; the socket must stand first.
        a.send("от A")
        b.send("от B")
        h.waitFor("от A")
        h.waitFor("от B")
        h.waitForSocket()
        // Each change pushes a notice, on which the app fetches the list the server holds.
        b.changeIdentity()
        a.changeIdentity()
        // Substring match, since each notice text ends with the peer's name.
        val notices = hasText("Ключ безопасности изменён", substring = true)
        rule.waitUntil(60_000) { rule.onAllNodes(notices).fetchSemanticsNodes().size == 2 }
        val shown = rule.onAllNodes(notices).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString() }
        // B's key changed first, so its notice comes first: the notices are ordered by id, not by
        // chat.
        assertEquals(listOf(b, a).map { "Ключ безопасности изменён · ${displayUserName(it.address)}" }, shown)
    }
}
