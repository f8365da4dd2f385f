/*
 * J27-J32, administration and the owner's keys, run as the user runs them: MainActivity under
 * Robolectric, the settings and administration screens clicked through the ui-test rule, against
 * the backend stand-in. Other members and the owner's earlier phone are StandInAccounts.
 */
package app.solsano.messenger.jobs

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import app.solsano.messenger.JobHarness
import app.solsano.messenger.JobHarness.Companion.PASSWORD
import app.solsano.messenger.data.AdminMemberInfo
import app.solsano.messenger.data.AuthV2InvitationCreateRequest
import app.solsano.messenger.data.SessionStore
import app.solsano.messenger.security.AdminPinKeyVault
import app.solsano.messenger.security.OwnerPhraseCodec
import app.solsano.messenger.security.OwnerPhraseProofSigner
import app.solsano.messenger.security.OwnerPhraseWordlist
import app.solsano.messenger.ui.enrollOwnerPhrase
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdminJobsTest {
    @get:Rule val rule = createComposeRule()
    private val app by lazy { JobHarness(rule) }

    /**
     * Reads the dashboard the view model last loaded, not the server. The result is null before
     * any dashboard is held, and also when no member has that username.
     */
    private fun member(name: String): AdminMemberInfo? = app.state.adminDashboard?.members?.firstOrNull { it.username == name }


    private fun waitUntil(condition: () -> Boolean) = rule.waitUntil(120_000, condition)

    /** Settings' activation dialog: account password and a new Master PIN twice. */
    private fun activate(title: String = "Активация администрирования") {
        // Starts from the chat list. The final wait for the unlock option is what shows the
        // activation went through, since an error would leave the dialog open.
        app.rule.onNodeWithContentDescription("Открыть настройки").performClick()
        app.click(title)
        app.type("Введите длинный пароль аккаунта", PASSWORD)
        app.type("Master PIN (минимум 6 цифр)", MASTER)
        app.type("Повторите Master PIN", MASTER)
        app.click("Активировать")
        app.waitFor("Разблокировать отдельным Master PIN")
    }

    /** A fresh owner who activated the Admin Key and opened administration with the Master PIN. */
    private fun ownerOnAdminScreen() {
        // The owner comes from the app's own server creation, so the account has the password
        // PASSWORD and the Master PIN is the one activate() just set.
        app.start().setupLock()
        app.createServer()
        activate()
        app.click("Администрирование")
        app.type("Административный Master PIN", MASTER)
        app.click("Подтвердить")
        app.waitFor("Администрация сервера")
    }

    /**
     * Answers the Admin Key confirmation that PIN-signed actions raise. Each such action in j29
     * and j30 is followed by this call before its result is awaited.
     */
    private fun confirmPin() {
        app.type("Введите Master PIN Solsano", MASTER)
        app.click("Подтвердить")
    }

    private fun editMember(name: String) {
        app.waitFor("@$name")
        // Matching on a sibling "@name" text picks the edit button in that member's row, not the
        // first edit button in the list.
        rule.onNode(hasContentDescription("Редактировать") and hasAnySibling(hasText("@$name"))).performClick()
    }

    private fun memberStatus(name: String) = rule.onNode(
        hasClickAction() and hasAnySibling(hasText("@$name")) and !hasContentDescription("Редактировать"),
    ).performClick()

    /** Back to settings and in again with the Master PIN, so the list is read anew from the server. */
    private fun reopenAdmin() {
        // Leaving administration drops the loaded list. Entering again with the Master PIN loads
        // it anew, so members added over HTTP meanwhile appear.
        rule.onNodeWithContentDescription("Назад к настройкам").performClick()
        app.click("Администрирование")
        app.type("Административный Master PIN", MASTER)
        app.click("Подтвердить")
        app.waitFor("Администрация сервера")
    }

    @Test fun j27OwnerActivatesAdminKeyAndMasterPinOpensAdministration() {
        app.start().setupLock()
        app.createServer()
        activate()
        // The key status is read from the server directly, not from UI state. READY with a
        // fingerprint equal to the hash of the vault's public key for this address shows the
        // server holds this phone's key.
        val status = runBlocking { app.vm.api.ownerKeyStatus() }
        assertEquals("READY", status.action)
        assertEquals(sha256Hex(AdminPinKeyVault(app.activity).publicKey(app.state.address)!!), status.key_fingerprint_sha256)
        app.click("Администрирование")
        // A wrong six-digit PIN must show the error and keep the dialog, so the correct PIN can be
        // typed into the same field next.
        app.type("Административный Master PIN", "999999")
        app.click("Подтвердить")
        app.waitFor("Неверный Master PIN")
        app.type("Административный Master PIN", MASTER)
        app.click("Подтвердить")
        app.waitFor("Администрация сервера")
    }

    @Test fun j27AppointedAdminActivatesOwnAdminKey() {
        val owner = StandInAccount.createServer()
        // The admin invitation comes from another account over HTTP, so the app only ever sees the
        // token, as it would from a scanned QR.
        val token = owner.call("api/v2/invitations/create", JSONObject().put("role", "admin")).getString("token")
        app.start().setupLock()
        app.type("Сканируйте QR Solsano", token)
        app.click("Сканировать QR")
        app.type("Имя пользователя", "deputy")
        app.type("Пароль", PASSWORD)
        // Exact text match, where app.click would take the first node merely containing the word.
        rule.onNodeWithText("Вступить").performClick()
        waitUntil { app.state.loggedIn && app.state.sessionRestoreComplete && !app.state.loading }
        assertEquals("admin", app.state.role)
        activate()
        val members = owner.call("api/v1/admin/dashboard").getJSONArray("members")
        // JSONArray is walked by index. first throws if no "deputy" entry is in the dashboard,
        // which fails the test.
        val deputy = (0 until members.length()).map(members::getJSONObject).first { it.getString("username") == "deputy" }
        assertTrue(deputy.getBoolean("admin_key_active"))
        app.click("Администрирование")
        app.type("Административный Master PIN", MASTER)
        app.click("Подтвердить")
        app.waitFor("Администрация сервера")
    }

    @Test fun j28AdministrationListsMembersAndIssuesAnInvitation() {
        ownerOnAdminScreen()
        // Waits for the owner's role label in the list before the owner's status dialog is opened.
        app.waitFor("Владелец")
        memberStatus("owner")
        app.waitFor("Последняя активность: ")
        app.click("Закрыть")
        app.click("Приглашения")
        app.click("Создать Invitation QR")
        app.waitFor("solsano-v2:member_invite:")
        // inviteToken is read from state once the QR text is on screen. The `!!` fails the test if
        // the QR was shown without a token held.
        StandInAccount.redeem(app.state.inviteToken!!, "bob")
        reopenAdmin()
        app.waitFor("@bob")
        app.waitFor("Участник")
        memberStatus("bob")
        app.waitFor("Неизвестное устройство")
    }

    @Test fun j29ServerPolicyIsSavedPinSignedWithOutOfRangeHoursClamped() {
        ownerOnAdminScreen()
        app.click("Политика")
        // Choosing a mode raises the Admin Key confirmation at once; the mode is applied only
        // after confirmPin.
        app.click("closed")
        app.waitFor("Подтверждение Admin Key")
        // A stored access token the server no longer takes, as after its 900 s: the PIN-signed
        // call still goes out with a live one.
        SessionStore(app.activity).updateAccessToken("expired")
        confirmPin()
        waitUntil { app.state.adminDashboard?.server?.visibility_mode == "closed" }
        // onNode needs exactly one settable field on the policy screen. Clearing first matters
        // because text input is added to what the field already holds: without it "48" could
        // become a longer number.
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("48")
        app.click("Сохранить")
        confirmPin()
        waitUntil { app.state.adminDashboard?.server?.offline_access_hours == 48 }
        rule.onNode(hasSetTextAction()).performTextClearance()
        // 1000 stays in the field while "open" is chosen. The final check then expects 720 as the
        // hours, so a value past the range does not reach the server as typed.
        rule.onNode(hasSetTextAction()).performTextInput("1000")
        app.click("open")
        confirmPin()
        waitUntil { app.state.adminDashboard?.server?.visibility_mode == "open" }
        // Fetched from the server rather than taken from state, so the asserted pair is what was
        // stored.
        val server = runBlocking { app.vm.api.adminDashboard() }.server
        assertEquals("open" to 720, server.visibility_mode to server.offline_access_hours)
    }

    @Test fun j30MemberActionsChangeTheMemberOnServerAndScreen() {
        ownerOnAdminScreen()
        // The invitation is made straight through the API with default request values, which skips
        // the invitation screens j28 already covers.
        StandInAccount.redeem(runBlocking { app.vm.api.authV2CreateInvitation(AuthV2InvitationCreateRequest()) }.token, "bob")
        reopenAdmin()
        editMember("bob")
        // Switches are taken by position in the open editor: [0] and [1] here, and [2] only once
        // bob is an admin.
        rule.onAllNodes(isToggleable())[0].performClick()
        confirmPin()
        // The open editor shows the saved switch, and the next switch sends it along unchanged.
        waitUntil { isOn().matches(rule.onAllNodes(isToggleable())[0].fetchSemanticsNode()) }
        rule.onAllNodes(isToggleable())[1].performClick()
        confirmPin()
        // Both external flags true shows the second switch kept the first one's saved value, as
        // the comment above describes.
        waitUntil { member("bob")?.let { it.external_outbound && it.external_inbound } == true }
        app.click("Закрыть")
        editMember("bob")
        app.click("Сделать Admin")
        confirmPin()
        app.waitFor("Администратор")
        editMember("bob")
        // No confirmPin follows this switch. The wait alone ends once the dashboard reports the
        // flag.
        rule.onAllNodes(isToggleable())[2].performClick()
        waitUntil { member("bob")?.can_replace_admin_devices == true }
        app.click("Закрыть")
        editMember("bob")
        app.click("Сделать Member")
        confirmPin()
        waitUntil { member("bob")?.role == "member" }
        editMember("bob")
        app.click("Заменить телефон")
        confirmPin()
        app.waitFor("Замена устройства @bob")
        // The replacement QR text must be shown before "Готово". After the reopen no
        // pending-replacement entry for bob may remain.
        app.waitFor("solsano-v2:device_replace:")
        app.click("Готово")
        reopenAdmin()
        assertTrue(rule.onAllNodes(hasText("Замена устройства @bob")).fetchSemanticsNodes().isEmpty())
        memberStatus("bob")
        app.click("Отозвать устройство")
        confirmPin()
        // Revoking marks bob's data for wiping on the server. The status dialog then offers the
        // local-data removal.
        waitUntil { member("bob")?.wipe_pending == true }
        memberStatus("bob")
        app.waitFor("Удалить локальные данные")
        app.click("Закрыть")
        editMember("bob")
        app.click("Удалить")
        app.waitFor("Удалить @bob?")
        app.click("Удалить участника")
        confirmPin()
        // Only the owner remains, both in the dashboard's member list and on screen.
        waitUntil { app.state.adminDashboard?.members?.size == 1 && rule.onAllNodes(hasText("@bob")).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun j31OwnerKeyFromTheOldPhoneIsReboundAfterReplacement() {
        val old = StandInAccount.createServer().apply { enrollAdminKey() }
        val token = old.signed("/api/v2/admin/device-replacement/issue", JSONObject().put("username", "owner")).getString("token")

        app.start().setupLock()
        app.click("Заменить телефон владельца")
        app.type("Сканируйте QR Solsano", token)
        app.click("Сканировать QR")
        app.type("Пароль аккаунта", PASSWORD)
        app.click("Активировать новый телефон")
        waitUntil { app.state.loggedIn && app.state.sessionRestoreComplete && !app.state.loading }
        // The rebind title shows the settings offer rebinding instead of first activation for an
        // owner whose key lives on the old phone.
        activate("Привязать новый Owner Key")
        val status = runBlocking { app.vm.api.ownerKeyStatus() }
        // key_device_matches true with a fingerprint unlike the old key's shows a new key from
        // this phone replaced the old one.
        assertEquals("READY" to true, status.action to status.key_device_matches)
        assertFalse(status.key_fingerprint_sha256 == sha256Hex(old.adminKey.publicB64))
    }

    @Test fun j32OwnerPhraseIsShownCheckedAndRegisteredOnce() {
        app.start().setupLock()
        app.createServer()
        activate()
        app.click("Owner Recovery Phrase")
        app.click("Показать фразу")
        app.waitFor("12. ")
        // Matches an item such as "3. word": group 1 is the number and group 2 the word.
        val numbered = Regex("(\\d+)\\. ([a-z]+)")
        // Screen order is not relied on. Words are sorted by their number, so words[i] is word i+1
        // of the phrase.
        val words = rule.onAllNodes(SemanticsMatcher("a numbered word") { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.any { numbered.matches(it.text) } == true
        }).fetchSemanticsNodes().map { numbered.matchEntire(it.config[SemanticsProperties.Text].first().text)!!.groupValues }
            .sortedBy { it[1].toInt() }.map { it[2] }
        val wordlist = OwnerPhraseWordlist.load(app.activity)
        val phrase = words.joinToString(" ")
        // The phrase read off the screen must decode to 16 bytes of entropy with the app's
        // wordlist, which shows all 12 words were captured.
        assertEquals(16, OwnerPhraseCodec.toEntropy(phrase, wordlist).size)
        app.click("Я записал все 12 слов")
        // Whichever of "zoo" and "abandon" differs from the real second word, so this check is
        // certain to fail.
        app.type("Слово № 2", if (words[1] == "zoo") "abandon" else "zoo")
        app.type("Слово № 7", words[6])
        app.type("Слово № 12", words[11])
        app.click("Проверить запись")
        app.waitFor("Слова не совпадают. Проверьте запись.")
        // Cleared before retyping, since input would be added to the wrong word.
        app.node("Слово № 2").performTextClearance()
        app.type("Слово № 2", words[1])
        app.click("Проверить запись")
        app.type("Продолжение Master PIN", MASTER)
        app.click("Зарегистрировать 12 слов")
        val registered = "Секретная фраза уже зарегистрирована на сервере. Её нельзя просмотреть или восстановить заново."
        app.waitFor(registered)
        // The recovery key is derived again from the shown phrase and this account's server and
        // user ids. Its hash must equal the fingerprint the server stores.
        val expected = OwnerPhraseProofSigner.recoveryPublicKey(phrase, wordlist, app.state.ownServerId!!, app.state.ownUserId!!)
        assertEquals(sha256Hex(expected), runBlocking { app.vm.api.ownerPhraseStatus() }.recovery_key_fingerprint)

        var refusal: String? = null
        // A second enrollment with a freshly generated phrase. The callback sets "accepted" on
        // success, which would fail the assertion, or the error text on refusal.
        app.vm.enrollOwnerPhrase(OwnerPhraseCodec.generate(wordlist), MASTER.toCharArray()) { ok, error -> refusal = if (ok) "accepted" else error }
        waitUntil { refusal != null }
        assertEquals(registered, refusal)
    }

    private companion object {
        /**
         * Six digits, the shortest Master PIN the activation field's label allows.
         */
        const val MASTER = "246801"
    }
}
