/*
 * Jobs J1-J4 driven through MainActivity's screens against the backend stand-in: a restart with a
 * stored session asks the PIN and lands on the chat list, and a logout cut short is finished
 * before anything shows; the lock setup keypad refuses a short PIN and a duress code equal to the
 * PIN; the lock screen counts wrong PINs, answers the Master PIN without opening the keys (the
 * normal PIN that follows opens administration once the session is restored) and wipes on the
 * fifth miss; Smart Lock conceals at once in the background and asks the PIN after the
 * chosen time.
 */
package app.solsano.messenger.jobs

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import app.solsano.messenger.JobHarness
import app.solsano.messenger.JobHarness.Companion.PIN
import app.solsano.messenger.SConnectApplication
import app.solsano.messenger.data.SessionStore
import app.solsano.messenger.security.AppLockManager
import app.solsano.messenger.security.ExplicitLogoutRecovery
import app.solsano.messenger.security.PinBoundLocalKeys
import app.solsano.messenger.ui.Screen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartLockEntryJobsTest {
    @get:Rule val rule = createComposeRule()
    private val h by lazy { JobHarness(rule) }

    private val app: SConnectApplication get() = RuntimeEnvironment.getApplication() as SConnectApplication

    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test fun j1RestartRestoresTheSessionAndFinishesAnInterruptedLogoutFirst() {
        h.start().setupLock()
        h.createServer()
        val address = h.state.address
        h.start()
        h.waitFor("Введите PIN")
        h.keypad(PIN)
        h.waitFor("Пока нет чатов")
        assertEquals(address, h.state.address)
        // A logout cut short after its marker: the next process start finishes it before any screen.
        ExplicitLogoutRecovery.begin(app)
        app.onCreate()
        h.start()
        h.setupLock()
        assertFalse(ExplicitLogoutRecovery.isPending(app))
        assertNull(runBlocking { SessionStore(app).token() })
        // The PIN just chosen survives: the next start asks it again.
        h.start()
        h.waitFor("Введите PIN")
    }

    @Test fun j2LockSetupRefusesShortPinAndDuressEqualToPin() {
        h.start()
        h.waitFor("Шаг 1 из 2")
        h.keypad("1234567")
        h.waitFor("Новые PIN-коды должны быть разными и не короче 8 цифр.")
        assertTrue(shown("Шаг 1 из 2"))
        h.keypad("8")
        h.waitFor("Шаг 2 из 2")
        h.keypad(PIN)
        h.waitFor("Новые PIN-коды должны быть разными")
        assertTrue(shown("Шаг 2 из 2"))
        h.keypad(JobHarness.DURESS)
        h.waitFor("Добро пожаловать")
        assertTrue(AppLockManager(app).isConfigured())
    }

    @Test fun j3LockScreenCountsMissesTakesMasterThenPinToAdministrationAndWipesOnTheFifth() {
        h.start().setupLock()
        h.createServer()
        AppLockManager(app).configureMaster("24681357")
        h.start()
        h.waitFor("Введите PIN")
        h.keypad("11111111")
        h.waitFor("Неверный PIN. Осталось попыток: 4")
        h.keypad("24681357")
        h.waitFor("Для сообщений требуется обычный PIN")
        h.keypad(PIN)
        rule.waitUntil(30_000) { PinBoundLocalKeys.isUnlocked() && h.state.loggedIn }
        // Once the restore has ended, the Master PIN's administration shows, not the chat list.
        h.waitFor("Администрация сервера")
        assertEquals(Screen.ADMIN, h.state.screen)

        h.start()
        h.waitFor("Введите PIN")
        for (left in 4 downTo 1) {
            h.keypad("11111111")
            h.waitFor("Осталось попыток: $left")
        }
        h.keypad("11111111")
        rule.waitUntil(30_000) { !PinBoundLocalKeys.hasSealedRoot(app) && !h.state.loggedIn }
        h.waitFor("Неверный PIN")
        rule.waitUntil(30_000) { runBlocking { SessionStore(app).token() } == null }
        h.keypad(PIN)
        h.waitFor("Добро пожаловать")
    }

    @Test fun j4SmartLockConcealsAtOnceAndLocksAfterTheChosenTime() {
        h.start().setupLock()
        h.createServer()
        rule.onNodeWithContentDescription("Открыть настройки").performClick()
        h.click("Безопасность")
        h.click("High — 10 сек.")
        h.controller.pause().stop()
        h.waitFor("Содержимое скрыто")
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11))
        h.controller.restart().resume()
        h.waitFor("Введите PIN")
        assertFalse(shown("Содержимое скрыто"))
        h.keypad(PIN)
        h.waitFor("Безопасность")
    }
}
