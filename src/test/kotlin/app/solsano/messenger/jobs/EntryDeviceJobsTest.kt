/*
 * Jobs J5-J9 driven through MainActivity's screens against the backend stand-in: a server created
 * as its owner; an admin's invitation pasted as QR text (a malformed one refused); a login on a
 * second phone that waits on the new-device screen (cancel, revoke a pending device, continue);
 * a used phone, its device revoked, replaced by a member's token; a phone replaced by the owner's
 * token with new 12 words; and the duress wipe, after which the normal PIN and the next sign-in in
 * the same running app rotate the identity and report the old device compromised.
 * The accounts and grants the app user meets are made over HTTPS by StandInAccount, as another
 * phone or an admin would make them.
 */
package app.solsano.messenger.jobs

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import app.solsano.messenger.JobHarness
import app.solsano.messenger.JobHarness.Companion.DURESS
import app.solsano.messenger.JobHarness.Companion.PASSWORD
import app.solsano.messenger.JobHarness.Companion.PIN
import app.solsano.messenger.data.SessionStore
import app.solsano.messenger.security.DeviceIdentityStore
import app.solsano.messenger.security.OwnerPhraseCodec
import app.solsano.messenger.security.OwnerPhraseProofSigner
import app.solsano.messenger.security.OwnerPhraseWordlist
import app.solsano.messenger.security.PinBoundLocalKeys
import androidx.compose.ui.semantics.SemanticsProperties
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EntryDeviceJobsTest {
    @get:Rule val rule = createComposeRule()
    private val h by lazy { JobHarness(rule) }

    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Test fun j5CreateServerSignsTheOwnerInToAnEmptyChatList() {
        h.start().setupLock()
        val server = h.createServer()
        h.waitFor("Пока нет чатов")
        assertEquals("$server@owner", h.state.address)
        assertEquals("owner", h.state.role)
    }

    @Test fun j6InvitationPastedAsQrTextJoinsAndMalformedCodesAreRefused() {
        val owner = StandInAccount.createServer()
        val token = owner.call("api/v2/invitations/create", JSONObject().put("role", "member")).getString("token")
        h.start().setupLock()
        scan("solsano-v2:bogus:123")
        h.waitFor("Неподдерживаемый QR")
        scan("solsano-owner-recovery:abc")
        h.waitFor("устаревший QR восстановления")
        scan(token)
        h.waitFor("Приглашение считано")
        h.type("Имя пользователя", "anna")
        h.type("Пароль", PASSWORD)
        h.clickExact("Вступить")
        h.waitFor("Пока нет чатов")
        rule.waitUntil(30_000) { h.state.ownUserId != null }
        assertEquals("${owner.server}@anna", h.state.address)
        assertEquals("member", h.state.role)
        assertTrue(h.state.currentDeviceId in owner.deviceIds(h.state.ownUserId!!))
    }

    @Test fun j7SecondDeviceWaitsOnNewDeviceScreenThenCancelsRevokesAndContinues() {
        val first = StandInAccount.createServer()
        val second = first.secondDevice()
        h.start().setupLock()
        login(first)
        h.waitFor("Новое устройство")
        h.clickExact("Отмена")
        h.waitFor("Добро пожаловать")
        assertNull(runBlocking { SessionStore(app).token() })
        login(first)
        h.click("Посмотреть существующие устройства (2)")
        h.waitFor(second.deviceId)
        rule.onAllNodes(hasText("Отозвать"))[1].performScrollTo().performClick()
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(second.deviceId)).fetchSemanticsNodes().isEmpty() }
        h.click("Продолжить как новое устройство")
        h.waitFor("Пока нет чатов")
        assertEquals(setOf(first.deviceId, h.state.currentDeviceId), first.deviceIds(h.state.ownUserId!!).toSet())
    }

    @Test fun j8MemberPhoneReplacedByTokenOnAPhoneWhoseDeviceWasRevoked() {
        val owner = StandInAccount.createServer().apply { enrollAdminKey() }
        val invite = owner.call("api/v2/invitations/create", JSONObject().put("role", "member")).getString("token")
        h.start().setupLock()
        scan(invite)
        h.type("Имя пользователя", "boris")
        h.type("Пароль", PASSWORD)
        h.clickExact("Вступить")
        rule.waitUntil(60_000) { h.state.currentDeviceId != null }
        val member = h.state.ownUserId!!
        val old = h.state.currentDeviceId
        // The revocation reaches the phone over its realtime socket, so that socket must stand first.
        h.waitForSocket()
        Peer.signIn(h.state.address).call("api/v1/devices/revoke", JSONObject().put("device_id", old))
        h.waitFor("Сессия завершена")
        val token = owner.signed("/api/v2/admin/device-replacement/issue", JSONObject().put("username", "boris")).getString("token")
        scan(token)
        h.waitFor("QR обычной замены подтверждён")
        h.type("Пароль аккаунта", PASSWORD)
        h.click("Активировать новый телефон")
        h.waitFor("Пока нет чатов")
        rule.waitUntil(30_000) { h.state.currentDeviceId != null }
        assertNotEquals(old, h.state.currentDeviceId)
        assertEquals(listOf(h.state.currentDeviceId), owner.deviceIds(member))
    }

    @Test fun j8OwnerReplacementConfirmsNewTwelveWordsThatTheStandInChecks() {
        val owner = StandInAccount.createServer().apply { enrollAdminKey() }
        val words = OwnerPhraseWordlist.load(app)
        val old = OwnerPhraseCodec.generate(words)
        owner.signed("/api/v2/owner/phrase/enroll", JSONObject()
            .put("recovery_public_key", OwnerPhraseProofSigner.recoveryPublicKey(old, words, owner.serverId, owner.userId)))
        val token = owner.signed("/api/v2/admin/device-replacement/issue", JSONObject().put("username", "owner")).getString("token")
        h.start().setupLock()
        scan(token)
        h.type("Пароль аккаунта", PASSWORD)
        h.click("Создать новые 12 слов")
        h.waitFor("Я записал все 12 слов")
        val shown = rule.onAllNodes(hasText(". ", substring = true)).fetchSemanticsNodes()
            .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }
            .mapNotNull { Regex("(\\d+)\\. ([a-z]+)").matchEntire(it.text)?.destructured }
            .associate { (n, word) -> n.toInt() to word }
        h.click("Я записал все 12 слов")
        // A wrong word is refused by the app before anything is sent.
        h.type("Слово № 2", "zzz")
        h.type("Слово № 7", shown.getValue(7))
        h.type("Слово № 12", shown.getValue(12))
        h.click("Проверить запись")
        h.waitFor("Неверные слова")
        h.node("Слово № 2").performTextClearance()
        h.type("Слово № 2", shown.getValue(2))
        h.click("Проверить запись")
        h.click("Подтвердить замену Owner Device")
        h.waitFor("Пока нет чатов")
        val status = runBlocking { h.vm.api.ownerPhraseStatus() }
        assertEquals(2, status.generation)
        val phrase = (1..12).joinToString(" ") { shown.getValue(it) }
        assertEquals(sha256Hex(OwnerPhraseProofSigner.recoveryPublicKey(phrase, words, owner.serverId, owner.userId)), status.recovery_key_fingerprint)
        rule.waitUntil(30_000) { h.state.currentDeviceId != null }
        assertEquals(listOf(h.state.currentDeviceId), runBlocking { h.vm.api.devices(owner.userId).devices.map { it.device_id } })
    }

    @Test fun j9DuressWipeLeavesNothingAndNextSignInRotatesAndReportsTheOldDevice() {
        h.start().setupLock()
        val server = h.createServer()
        val old = h.state.currentDeviceId
        h.start()
        h.waitFor("Введите PIN")
        h.keypad(DURESS)
        rule.waitUntil(30_000) { !PinBoundLocalKeys.hasSealedRoot(app) && runBlocking { SessionStore(app).token() } == null }
        assertNull(DeviceIdentityStore(app).existingDeviceId())
        assertFalse(app.getDatabasePath("sconnect_messages.db").exists())

        // In the same running app the lock screen stays; the normal PIN installs the new root.
        h.keypad(PIN)
        h.type("Адрес", "#$server@owner")
        h.type("Пароль", PASSWORD)
        h.clickExact("Войти")
        h.waitFor("Пока нет чатов")
        rule.waitUntil(30_000) { h.state.ownUserId != null }
        val now = h.state.currentDeviceId
        assertNotEquals(old, now)
        assertEquals(listOf(now), runBlocking { h.vm.api.devices(h.state.ownUserId!!).devices.map { it.device_id } })
        assertTrue(runBlocking { h.vm.api.securityNotices().notices }.any { it.kind == "device_compromised" })
    }

    /** Pastes [text] into the QR box of the entry screen and scans it. */
    private fun scan(text: String) {
        h.node("Сканируйте QR Solsano").performTextClearance()
        h.type("Сканируйте QR Solsano", text)
        h.click("Сканировать QR")
    }

    private fun login(account: StandInAccount) {
        h.node("Адрес").performTextClearance()
        h.type("Адрес", "#${account.server}@${account.username}")
        h.node("Пароль").performTextClearance()
        h.type("Пароль", PASSWORD)
        h.clickExact("Войти")
    }
}

/** Clicks the node whose whole text is [text] (JobHarness.click matches a part), once it is shown. */
internal fun JobHarness.clickExact(text: String) {
    rule.waitUntil(60_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    rule.onAllNodes(hasText(text))[0].performScrollTo().performClick()
}
