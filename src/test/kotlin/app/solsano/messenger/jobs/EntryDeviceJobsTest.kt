/*
 * Jobs J5-J9 driven through MainActivity's screens against the backend stand-in: a server created
 * as its owner; an admin's invitation pasted as QR text (a malformed one refused); a login on a
 * second phone that waits on the new-device screen (cancel, revoke a pending device, continue);
 * a phone replaced by a member's token and by the owner's token with new 12 words; and the duress
 * wipe, after which the next sign-in rotates the identity and reports the old device compromised.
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
import app.solsano.messenger.security.AppVisibilitySecurity
import app.solsano.messenger.security.CryptoPrimitives
import app.solsano.messenger.security.DeviceIdentityStore
import app.solsano.messenger.security.OwnerPhraseCodec
import app.solsano.messenger.security.OwnerPhraseProofSigner
import app.solsano.messenger.security.OwnerPhraseWordlist
import app.solsano.messenger.security.PinBoundLocalKeys
import androidx.compose.ui.semantics.SemanticsProperties
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.backend.BackendStandIn
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class EntryDeviceJobsTest {
    @get:Rule val rule = createComposeRule()
    private val h by lazy { JobHarness(rule) }

    /** Ends the app as its process would end, so its socket and cover don't reach the next test. */
    @After fun end() {
        runCatching { h.vm.realtime?.close(); h.controller.pause().stop().destroy() }
        AppVisibilitySecurity.restoreContent()
    }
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

    @Test fun j8MemberPhoneReplacedByTokenRevokesTheOldDevice() {
        val owner = StandInAccount.createServer().apply { enrollAdminKey() }
        val invite = owner.call("api/v2/invitations/create", JSONObject().put("role", "member")).getString("token")
        val member = StandInAccount.redeem(invite, "boris").userId
        val token = owner.signed("/api/v2/admin/device-replacement/issue", JSONObject().put("username", "boris")).getString("token")
        h.start().setupLock()
        scan(token)
        h.waitFor("QR обычной замены подтверждён")
        h.type("Пароль аккаунта", PASSWORD)
        h.click("Активировать новый телефон")
        h.waitFor("Пока нет чатов")
        rule.waitUntil(30_000) { h.state.currentDeviceId != null }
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
        h.waitFor("Добро пожаловать")
        assertNull(runBlocking { SessionStore(app).token() })
        assertFalse(PinBoundLocalKeys.hasSealedRoot(app))
        assertNull(DeviceIdentityStore(app).existingDeviceId())
        assertFalse(app.getDatabasePath("sconnect_messages.db").exists())

        h.start()
        h.waitFor("Введите PIN")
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

private fun sha256Hex(text: String) =
    java.security.MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

/** Clicks the node whose whole text is [text] (JobHarness.click matches a part), once it is shown. */
internal fun JobHarness.clickExact(text: String) {
    rule.waitUntil(60_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    rule.onAllNodes(hasText(text))[0].performScrollTo().performClick()
}

/**
 * An account on the backend stand-in reached over HTTPS as another phone or an admin would: its
 * device's keys, its bearer session and, once enrolled, the admin key that signs PIN-signed calls.
 */
internal class StandInAccount(val server: String, val username: String, val deviceId: String, private val access: String) {
    private val adminKey = CryptoPrimitives.generateP256()
    private val me by lazy { call("api/v1/users/find?address=$server@$username") }
    val userId: String get() = me.getString("user_id")
    val serverId: String get() = me.getString("server_id")

    /** Calls the stand-in with this session; a body makes it a POST. */
    fun call(path: String, body: JSONObject? = null, headers: Map<String, String> = emptyMap()): JSONObject =
        request(path, body, headers + mapOf("Authorization" to "Bearer $access", "X-SConnect-Device-ID" to deviceId))

    fun deviceIds(userId: String): List<String> =
        call("api/v1/devices/$userId").getJSONArray("devices").let { a -> List(a.length()) { a.getJSONObject(it).getString("device_id") } }

    /** Enrolls this owner's admin key from this device, as the app's activation does. */
    fun enrollAdminKey() {
        val path = "/api/v2/owner/key/enroll"
        val nonce = call("api/v2/owner/key/enroll-challenge", JSONObject()).getString("nonce")
        val payload = "SOLSANO-ADMIN-V1\n$nonce\nPOST\n$path\n${sha256Hex("{\"public_key\":\"${adminKey.publicB64}\"}")}"
        call(path.drop(1), JSONObject().put("public_key", adminKey.publicB64).put("nonce", nonce).put("password", PASSWORD)
            .put("signature", CryptoPrimitives.sign(adminKey.privateB64, payload)))
    }

    /** A PIN-signed admin call: a fresh v2 proof nonce and the admin key's signature over the exact body. */
    fun signed(path: String, body: JSONObject): JSONObject {
        val nonce = call("api/v2/admin/proof/challenge", JSONObject()).getString("nonce")
        val text = body.toString()
        val signature = CryptoPrimitives.sign(adminKey.privateB64, "SOLSANO-ADMIN-V1\n$nonce\nPOST\n$path\n${sha256Hex(text)}")
        return call(path.drop(1), body, mapOf("X-Solsano-Admin-Nonce" to nonce, "X-Solsano-Admin-Signature" to signature))
    }

    /** The same account signed in and registered on another device. */
    fun secondDevice(): StandInAccount {
        val id = UUID.randomUUID().toString()
        val challenge = request("api/v2/auth/login-challenge", JSONObject().put("server", server).put("username", username).put("device_id", id))
        val session = request("api/v2/auth/login", JSONObject().put("server", server).put("username", username).put("password", PASSWORD)
            .put("device_id", id).put("challenge", challenge.getString("challenge")).put("device_signature", "unregistered"))
        return StandInAccount(server, username, id, session.getString("access_token")).apply {
            call("api/v1/devices/register", JSONObject().put("device_id", id).put("identity_key", CryptoPrimitives.generateP256().publicB64)
                .put("signed_prekey", CryptoPrimitives.generateP256().publicB64))
        }
    }

    companion object {
        // Built after the stand-in has written the trust store, which the client reads once.
        private val http by lazy {
            BackendStandIn.ensureStarted(java.io.File(System.getProperty("javax.net.ssl.trustStore")))
            OkHttpClient()
        }

        private fun request(path: String, body: JSONObject?, headers: Map<String, String> = emptyMap()): JSONObject {
            val request = Request.Builder().url("https://api.chat-service.example/$path")
                .apply { headers.forEach { (k, v) -> header(k, v) } }
                .apply { if (body != null) post(body.toString().toRequestBody("application/json".toMediaType())) }
                .build()
            http.newCall(request).execute().use { response ->
                val text = response.body!!.string()
                check(response.isSuccessful) { "$path: ${response.code} $text" }
                return JSONObject(text)
            }
        }

        private fun deviceBody(id: String) = JSONObject().put("device_id", id).put("password", PASSWORD)
            .put("identity_key", CryptoPrimitives.generateP256().publicB64).put("signed_prekey", CryptoPrimitives.generateP256().publicB64)
            .put("device_public_key", CryptoPrimitives.generateP256().publicB64)

        /** A new server and its owner "owner", with one registered device. */
        fun createServer(): StandInAccount {
            val id = UUID.randomUUID().toString()
            val server = JobHarness.uniqueName("srv")
            val session = request("api/v2/servers/create", deviceBody(id).put("service_token", BackendStandIn.issueServiceToken())
                .put("server", server).put("username", "owner"))
            return StandInAccount(server, "owner", id, session.getString("access_token"))
        }

        /** A new member who redeemed [token] on its own phone. */
        fun redeem(token: String, username: String): StandInAccount {
            val id = UUID.randomUUID().toString()
            val session = request("api/v2/invitations/redeem", deviceBody(id).put("token", token).put("username", username))
            return StandInAccount(session.getString("address").substringBefore('@'), username, id, session.getString("access_token"))
        }
    }
}
