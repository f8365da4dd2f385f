/*
 * J20-J26 from MainActivity against the backend stand-in: appearance and language survive a
 * restart, the security pane (auto-lock, global High Security and its help, device risk report),
 * notifications info opening Android's settings for this package, own devices listed and another
 * revoked, an update downloaded, checked and handed to the installer (or the install right asked
 * for), logout with confirm and cancel. Then the appearance and language choice rules.
 */
package app.solsano.messenger.jobs

import android.app.Application
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import app.solsano.messenger.JobHarness
import app.solsano.messenger.data.SessionStore
import app.solsano.messenger.security.AppLockManager
import app.solsano.messenger.security.DeviceAuthKeyStore
import app.solsano.messenger.security.SmartLockPolicy
import app.solsano.messenger.security.SmartLockSettings
import app.solsano.messenger.storage.LocalMessage
import app.solsano.messenger.ui.UiLanguage
import app.solsano.messenger.ui.UiLanguagePrefs
import app.solsano.messenger.ui.isHighSecurityChat
import app.solsano.messenger.ui.theme.AppearanceMode
import app.solsano.messenger.ui.theme.AppearancePreferences
import app.solsano.messenger.update.UpdateApkProvider
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale
import java.util.UUID

/**
 * Each test gets a fresh harness through settings(). resetProcessChoices puts the process-wide
 * appearance and language back to their defaults.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    @get:Rule val rule = createComposeRule()
    /**
     * Read on each use, so it always returns Robolectric's current application.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /** Signed in as a new server's owner, on the settings screen. */
    private fun settings(): Pair<JobHarness, String> {
        val h = JobHarness(rule).start()
        h.setupLock()
        val server = h.createServer()
        rule.onNodeWithContentDescription("Открыть настройки").performClick()
        h.waitFor("Личные и организационные параметры")
        return h to server
    }

    /** A restart as a new process: the choices held in memory are read again from storage. */
    private fun restartProcess(h: JobHarness, done: String = "Готово", openSettings: String = "Открыть настройки") {
        listOf(AppearancePreferences::class.java, UiLanguagePrefs::class.java).forEach {
            // loaded is a static flag, which is why a null receiver works. Clearing it makes the
            // next read take the choice from SharedPreferences instead of from memory.
            it.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(null, false)
        }
        h.start()
        // The PIN pad's digit key shows that the lock screen is up.
        h.waitFor("1")
        JobHarness.PIN.forEach { rule.onNodeWithText(it.toString()).performClick() }
        // The label is passed in because it depends on the UI language. j21 restarts in English.
        rule.onNodeWithContentDescription(done).performClick()
        rule.waitUntil(60_000) { rule.onAllNodesWithContentDescription(openSettings).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription(openSettings).performClick()
    }

    /** The settings list composes only what is in view: its last rows are scrolled to first. */
    private fun clickBelow(h: JobHarness, text: String) {
        // Takes the first scrollable container and scrolls until the row is composed, so the
        // following click can find it.
        rule.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text))
        h.click(text)
    }

    private fun screenIsLight(): Boolean {
        rule.waitForIdle()
        // Samples a pixel 3 px in from the bottom-right corner, where the screen background shows.
        val pixel = rule.onRoot().captureToImage().toPixelMap().let { it[it.width - 3, it.height - 3] }
        // Channels run from 0 to 1, so the sum ranges from 0 (black) to 3 (white). Above 1.5
        // counts as light.
        return pixel.red + pixel.green + pixel.blue > 1.5f
    }

    /**
     * Language goes back to SYSTEM and appearance to DARK. j20 depends on this, because it first
     * asserts a dark screen.
     */
    @After fun resetProcessChoices() {
        UiLanguagePrefs.save(app, UiLanguage.SYSTEM)
        AppearancePreferences.update(app, AppearanceMode.DARK)
    }

    @Test fun j20AppearanceSurvivesRestart() {
        val (h, _) = settings()
        assertFalse(screenIsLight())
        h.click("Внешний вид")
        h.click("Светлая")
        assertTrue(screenIsLight())
        // Light must still apply after loaded is cleared, so the choice was written to storage and
        // not only kept in memory.
        restartProcess(h)
        assertTrue(screenIsLight())
        h.click("Внешний вид")
        h.click("Тёмная")
        assertFalse(screenIsLight())
    }

    @Test fun j21LanguageToEnglishAndBack() {
        val (h, _) = settings()
        h.click("Язык интерфейса")
        h.click("English")
        h.waitFor("App language")
        // The UI is now English, so the lock and settings labels are passed in English.
        restartProcess(h, "Done", "Open settings")
        h.waitFor("Appearance")
        h.click("App language")
        h.click("Русский")
        h.waitFor("Язык интерфейса")
        h.click("Как в системе")
        // The device speaks Russian (robolectric.properties), so following the system keeps Russian.
        rule.onNodeWithContentDescription("Назад").performClick()
        h.waitFor("Внешний вид")
    }

    @Test fun j22SecurityPane() {
        val (h, _) = settings()
        h.click("Безопасность")
        // Choosing the row stores the policy, which SmartLockSettings reads back as HIGH.
        h.click("High — 10 сек.")
        assertEquals(SmartLockPolicy.HIGH, SmartLockSettings(app).current())
        h.waitFor("Активных предупреждений нет.")
        // onNode fails unless exactly one toggle is on screen: the global High Security switch.
        rule.onNode(isToggleable()).performClick()
        // Any chat id reports high security while the global switch is on.
        rule.runOnIdle { assertTrue(h.vm.isHighSecurityChat("any")) }
        h.click("Что это?")
        h.waitFor("раскрываются по одному на 10 секунд")
        h.click("Понятно")
        rule.onNode(isToggleable()).performClick()
        rule.runOnIdle { assertFalse(h.vm.isHighSecurityChat("any")) }
        // With ADB enabled, the next check lists USB debugging and moves to the warning level.
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 1)
        h.click("Проверить снова")
        h.waitFor("USB debugging / ADB")
        h.waitFor("Есть настройки, требующие внимания")
        // test-keys among the build tags raises the report to its risk level.
        ShadowBuild.setTags("release-keys,test-keys")
        h.click("Проверить снова")
        h.waitFor("система собрана с test-keys")
        h.waitFor("Обнаружены признаки повышенного риска")
    }

    @Test fun j23NotificationsOpenSystemSettings() {
        val (h, _) = settings()
        h.click("Уведомления")
        h.waitFor("Уведомления не раскрывают текст сообщений")
        h.click("Настройки Android")
        // Takes the next intent from Robolectric's queue of started activities.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.action)
        assertEquals(app.packageName, intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test fun j24OwnDevicesListedAndOtherRevoked() {
        val (h, server) = settings()
        // Returns the device id that the list should show next to the phone's own device.
        val other = registerSecondDevice(server, "owner")
        h.click("Устройства")
        h.waitFor(other)
        h.waitFor("Это устройство")
        h.click("Отозвать")
        // Wait until the list is reloaded and holds only the phone's own device.
        rule.waitUntil(30_000) { h.state.ownDevices.size == 1 && !h.state.loading }
        rule.onNodeWithText(other).assertDoesNotExist()
        h.waitFor(h.state.currentDeviceId!!)
    }

    /** A second phone of the same account logs in with the password and registers its keys. */
    private fun registerSecondDevice(server: String, username: String): String {
        val http = OkHttpClient()
        val deviceId = UUID.randomUUID().toString()
        // A token adds the bearer and device-id headers. Without one the call is unauthenticated,
        // as for the login calls.
        fun post(path: String, body: JSONObject, token: String? = null): JSONObject {
            val request = Request.Builder().url("https://api.chat-service.example$path")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .apply { token?.let { header("Authorization", "Bearer $it"); header("X-SConnect-Device-ID", deviceId) } }
            // Parses the response body as JSON. use closes the response.
            return http.newCall(request.build()).execute().use { JSONObject(it.body!!.string()) }
        }
        // A fresh 256-bit EC public key, X.509-encoded and Base64'd, used for both the identity
        // key and the signed pre-key.
        fun key() = Base64.getEncoder().encodeToString(
            KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair().public.encoded)
        val who = JSONObject().put("server", server).put("username", username).put("device_id", deviceId)
        val challenge = post("/api/v2/auth/login-challenge", who).getString("challenge")
        // put changes who in place, so the login body is the challenge body plus challenge and
        // password.
        val token = post("/api/v2/auth/login", who.put("challenge", challenge).put("password", JobHarness.PASSWORD)).getString("access_token")
        val registered = post("/api/v1/devices/register", JSONObject().put("device_id", deviceId).put("identity_key", key()).put("signed_prekey", key()), token)
        // The response text is the failure message, so a rejection shows why.
        assertTrue(registered.toString(), registered.getBoolean("ok"))
        return deviceId
    }

    @Test fun j25UpdateDownloadedCheckedAndInstalled() {
        val (h, _) = settings()
        clickBelow(h, "Обновления Solsano")
        h.waitFor("Доступна версия 1.0.2")
        rule.onNodeWithText("Установить").performClick()
        // Without the install right, the app asks for it and opens the unknown-sources settings
        // screen.
        h.waitFor("Разрешите Solsano устанавливать обновления")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        rule.onNodeWithText("Установить").performClick()
        // Once the right is granted, the same button hands the APK to the installer through a VIEW
        // intent on the provider's URI.
        h.waitFor("Подтвердите установку Android")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(UpdateApkProvider.uri(app), intent.data)
        val manifest = OkHttpClient().newCall(Request.Builder().url("https://updates.example/android/update.json").build())
            .execute().use { JSONObject(it.body!!.string()) }
        val digest = MessageDigest.getInstance("SHA-256").digest(UpdateApkProvider.file(app).readBytes())
        // Each byte, negative ones included, is formatted as two lowercase hex digits, so the
        // digest matches the manifest's hex string.
        assertEquals(manifest.getString("sha256"), digest.joinToString("") { "%02x".format(it) })
    }

    @Test fun j26LogoutConfirmWipesCancelKeepsThenANewLockAndSignIn() {
        val (h, server) = settings()
        val conversation = "c-${UUID.randomUUID()}"
        // A local message that must survive a cancelled logout and disappear with the database on
        // a confirmed one.
        h.vm.localMessages.upsert(listOf(LocalMessage(1, conversation, "привет", true, null, false)))
        clickBelow(h, "Выйти")
        h.waitFor("Выйти из аккаунта?")
        h.click("Отмена")
        h.waitFor("Личные и организационные параметры")
        assertEquals(1, h.vm.localMessages.messages(conversation).size)
        assertTrue(runBlocking { SessionStore(app).token() } != null)
        clickBelow(h, "Выйти")
        // onNodeWithText matches exactly, so this hits the confirm button and not the dialog title
        // that ends in a question mark.
        rule.onNodeWithText("Выйти из аккаунта").performClick()
        // After the wipe the app starts over at lock setup.
        h.waitFor("Шаг 1 из 2")
        assertNull(runBlocking { SessionStore(app).token() })
        assertNull(SessionStore(app).refreshToken())
        assertFalse(app.getDatabasePath("sconnect_messages.db").exists())
        assertFalse(AppLockManager(app).isConfigured())
        // The device key is gone, so signing in again has to continue as a new device.
        assertFalse(DeviceAuthKeyStore().exists())
        // The same running app: a new lock, then the account signs in again as a new device.
        h.setupLock()
        // The sign-in address is the server prefixed with # and joined to the owner username with
        // @.
        h.type("Адрес", "#$server@owner")
        h.type("Пароль", JobHarness.PASSWORD)
        h.clickExact("Войти")
        h.click("Продолжить как новое устройство")
        h.waitFor("Пока нет чатов")
    }

    @Test fun appearanceAndLanguageChoiceRules() {
        // An unknown stored appearance name reads back as dark; a stored one is kept.
        val appearance = app.getSharedPreferences("solsano_appearance", Context.MODE_PRIVATE)
        val loaded = AppearancePreferences::class.java.getDeclaredField("loaded").apply { isAccessible = true }
        for ((stored, expected) in listOf("FOO" to AppearanceMode.DARK, "SYSTEM" to AppearanceMode.SYSTEM)) {
            // commit writes synchronously, so initialize reads the value just stored.
            appearance.edit().putString("mode_v1", stored).commit()
            loaded.setBoolean(null, false)
            AppearancePreferences.initialize(app)
            assertEquals(expected, AppearancePreferences.selected)
        }
        // System follows the phone (Russian only for ru-*); a manual choice overrides it; SYSTEM is stored as no entry.
        val device = Locale.getDefault()
        try {
            // Under SYSTEM, a German phone gets English text.
            Locale.setDefault(Locale.GERMANY)
            assertEquals("Settings", UiLanguagePrefs.translate("Настройки"))
            UiLanguagePrefs.save(app, UiLanguage.RU)
            assertEquals("Настройки", UiLanguagePrefs.translate("Настройки"))
            // Any ru-* locale counts as Russian under SYSTEM, Kazakhstan's included.
            Locale.setDefault(Locale.forLanguageTag("ru-KZ"))
            UiLanguagePrefs.save(app, UiLanguage.SYSTEM)
            assertEquals("Настройки", UiLanguagePrefs.translate("Настройки"))
            // The language key is kept in the same preferences file as appearance, as the KLINGON
            // write below also shows.
            assertFalse(appearance.contains("ui_language_v1"))
            UiLanguagePrefs.save(app, UiLanguage.ENGLISH)
            // Variable text by pattern; unknown text stays as it is.
            assertEquals("Incorrect PIN. Attempts left: 3", UiLanguagePrefs.translate("Неверный PIN. Осталось попыток: 3"))
            assertEquals("High — 10 seconds", UiLanguagePrefs.translate("High — 10 сек."))
            assertEquals("Не в словаре", UiLanguagePrefs.translate("Не в словаре"))
            // A stored name that matches no language falls back to the system.
            appearance.edit().putString("ui_language_v1", "KLINGON").commit()
            // Clearing loaded makes load read the bad stored name instead of the choice held in
            // memory.
            UiLanguagePrefs::class.java.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(null, false)
            UiLanguagePrefs.load(app)
            assertEquals(UiLanguage.SYSTEM, UiLanguagePrefs.override.value)
        } finally {
            // Restored whether or not an assertion fails, so later tests get the locale the device
            // started with.
            Locale.setDefault(device)
        }
    }
}
