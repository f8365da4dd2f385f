/* Temporary smoke check by screensA (to be deleted). */
package app.solsano.messenger.ui

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import app.solsano.messenger.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreensATmpSmokeTest {
    @get:Rule val rule = createComposeRule()

    private fun digits(s: String) = s.forEach { rule.onNodeWithText(it.toString()).performClick() }

    @Test fun lockSetupThenEntry() {
        java.util.Locale.setDefault(java.util.Locale.forLanguageTag("ru-RU"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        rule.setContent { activity.content!!() }
        rule.onNodeWithText("Защита Solsano").assertExists()
        rule.onNodeWithText("Шаг 1 из 2 · PIN для входа").assertExists()
        digits("12345678")
        rule.onNodeWithContentDescription("Готово").performClick()
        rule.onNodeWithText("Шаг 2 из 2 · Аварийный PIN").assertExists()
        digits("87654321")
        rule.onNodeWithContentDescription("Готово").performClick()
        rule.waitUntil(120_000) { rule.onAllNodesWithText("Добро пожаловать").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Адрес").performTextInput("#acme@alice")
        rule.onNodeWithText("Создать организацию").performScrollTo().performClick()
        rule.onNodeWithText("Новая организация").assertExists()
        rule.onNodeWithText("Сканируйте QR Solsano").performTextInput("garbage")
        rule.onNodeWithText("Сканировать QR").performClick()
        rule.onNodeWithText("Неподдерживаемый QR. Отсканируйте приглашение, Service QR или Device Replace QR от Solsano.").assertExists()
        rule.onNodeWithText("Отмена — вернуться ко входу").performScrollTo().performClick()
        rule.onNodeWithText("Добро пожаловать").assertExists()
        // Auto-lock: a lock request brings the PIN back; a wrong PIN tells the attempts left.
        rule.runOnIdle { app.solsano.messenger.security.AppVisibilitySecurity.requireLock() }
        rule.onNodeWithText("Введите PIN").assertExists()
        digits("11112222")
        rule.onNodeWithContentDescription("Готово").performClick()
        rule.waitUntil(120_000) { rule.onAllNodesWithText("Неверный PIN. Осталось попыток: 4").fetchSemanticsNodes().isNotEmpty() }
        digits("12345678")
        rule.onNodeWithContentDescription("Готово").performClick()
        rule.waitUntil(120_000) { rule.onAllNodesWithText("Добро пожаловать").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun settingsDevicesAdmin() {
        java.util.Locale.setDefault(java.util.Locale.forLanguageTag("ru-RU"))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val vm = androidx.lifecycle.ViewModelProvider.create(activity)[AppViewModel::class]
        rule.setContent { activity.content!!() }
        digits("12345678"); rule.onNodeWithContentDescription("Готово").performClick()
        digits("87654321"); rule.onNodeWithContentDescription("Готово").performClick()
        rule.waitUntil(120_000) { rule.onAllNodesWithText("Добро пожаловать").fetchSemanticsNodes().isNotEmpty() }
        val members = listOf(
            app.solsano.messenger.data.AdminMemberInfo("alice", "owner", true, true, admin_key_active = true, user_id = "u1"),
            app.solsano.messenger.data.AdminMemberInfo("bob", "member", true, false, admin_key_active = false, last_seen_at = "2020-01-01T00:00:00Z", user_id = "u2"),
        )
        rule.runOnIdle {
            vm._state.value = UiState(loggedIn = true, sessionRestoreComplete = true, screen = Screen.SETTINGS, role = "owner",
                address = "acme@alice", ownUserId = "u1", ownerKeyNeedsSetup = false, ownerKeyAction = "READY",
                ownDevices = listOf(app.solsano.messenger.data.DeviceListItem("dev-1", "k", "s", null, "2026-01-01"), app.solsano.messenger.data.DeviceListItem("dev-2", "k", "s", null, null)),
                currentDeviceId = "dev-1",
                adminDashboard = app.solsano.messenger.data.AdminDashboardResponse(app.solsano.messenger.data.AdminServerInfo("closed", 24), members))
        }
        rule.onNodeWithText("Настройки").assertExists()
        rule.onNodeWithText("Внешний вид").performClick()
        rule.onNodeWithText("ВЫБЕРИТЕ ТЕМУ").assertExists()
        rule.onNodeWithText("Светлая").performClick()
        rule.onNodeWithContentDescription("Назад").performClick()
        rule.onNodeWithText("Язык интерфейса").performClick()
        rule.onNodeWithText("English").performClick()
        rule.onNodeWithText("App language").assertExists()
        rule.onNodeWithText("Русский").performClick()
        rule.onNodeWithText("Язык интерфейса").assertExists()
        rule.onNodeWithContentDescription("Назад").performClick()
        rule.onNodeWithText("Безопасность").performClick()
        rule.onNodeWithText("High — 10 сек.").performClick()
        rule.onNodeWithText("Что это?").performScrollTo().performClick()
        rule.onNodeWithText("Повышенная безопасность").assertExists()
        rule.onNodeWithText("Понятно").performClick()
        rule.onNodeWithContentDescription("Назад").performClick()
        rule.onNodeWithText("High · 10 сек., High Security").assertExists()
        rule.onNodeWithText("Уведомления").performClick()
        rule.onNodeWithText("Уведомления Solsano").assertExists()
        rule.onNodeWithText("Назад").performClick()
        rule.onNodeWithText("Owner Recovery Phrase").performScrollTo()
        rule.onNodeWithText("Разблокировать отдельным Master PIN").performScrollTo()
        rule.onNodeWithText("Выйти").performScrollTo().performClick()
        rule.onNodeWithText("Выйти из аккаунта?").assertExists()
        rule.onNodeWithText("Отмена").performClick()
        rule.onNodeWithText("Обновления Solsano").performScrollTo()
        rule.runOnIdle { vm._state.value = vm._state.value.copy(screen = Screen.DEVICES) }
        rule.onNodeWithText("Мои устройства").assertExists()
        rule.onNodeWithText("Это устройство").assertExists()
        rule.onNodeWithText("dev-2").assertExists()
        rule.runOnIdle { vm._state.value = vm._state.value.copy(screen = Screen.ADMIN) }
        rule.onNodeWithText("Администрация сервера").assertExists()
        rule.onNodeWithText("@bob").assertExists()
        rule.onAllNodesWithContentDescription("Редактировать")[1].performClick()
        rule.onNodeWithText("Полномочия").assertExists()
        rule.onNodeWithText("Закрыть").performClick()
        rule.onNodeWithText("Политика").performClick()
        rule.onNodeWithText("Режим сервера").assertExists()
        rule.onNodeWithText("Приглашения").performClick()
        rule.onNodeWithText("Создать Invitation QR").assertExists()
        rule.runOnIdle { vm._state.value = vm._state.value.copy(inviteToken = "solsano-v2:invite:abc", pendingAdminActionTitle = "Режим сервера") }
        rule.onNodeWithText("solsano-v2:invite:abc").assertExists()
        rule.onNodeWithText("Подтверждение Admin Key").assertExists()
        rule.runOnIdle { vm._state.value = vm._state.value.copy(pendingAdminActionTitle = null, pendingExistingDevices = vm._state.value.ownDevices) }
        rule.onNodeWithText("Новое устройство").assertExists()
        rule.onNodeWithText("Посмотреть существующие устройства (2)").performClick()
        rule.onAllNodesWithText("Отозвать").assertCountEquals(2)
        // Background: the cover hides the content.
        rule.runOnIdle { controller.pause().stop() }
        rule.onNodeWithText("Содержимое скрыто").assertExists()
        rule.runOnIdle { controller.start().resume() }
        rule.onNodeWithText("Введите PIN").assertDoesNotExist()
    }
}
