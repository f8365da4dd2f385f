/*
 * Drives the app as its user does, for the job tests: starts the backend stand-in, builds
 * MainActivity under Robolectric, shows its content through Compose's ui-test rule, and steps
 * through the lock setup and the entry screen by clicks and typed text.
 */
package app.solsano.messenger

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import app.solsano.messenger.security.AppVisibilitySecurity
import app.solsano.messenger.ui.AppViewModel
import app.solsano.messenger.ui.UiState
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import stubs.backend.Backend
import stubs.backend.BackendStandIn
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

class JobHarness(val rule: ComposeContentTestRule) {
    lateinit var controller: ActivityController<MainActivity>
    private var shown by mutableStateOf<MainActivity?>(null)
    val activity: MainActivity get() = controller.get()
    val vm: AppViewModel get() = ViewModelProvider.create(activity)[AppViewModel::class]
    val state: UiState get() = vm.state.value

    init {
        // The previous test's app ends as its process would, so its socket and cover stay there.
        previous?.finish()
        previous = this
        BackendStandIn.ensureStarted(File(System.getProperty("javax.net.ssl.trustStore")))
        // key: each started activity gets a fresh composition, as a real restart does.
        rule.setContent { key(shown) { shown?.content?.invoke() } }
    }

    /** Starts MainActivity (again: a restart keeps the app's files, as a phone does). */
    fun start(): JobHarness {
        if (::controller.isInitialized) controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Nothing shown for one frame, so the old activity's remembered state goes with it.
        rule.runOnIdle { shown = null }
        rule.runOnIdle { shown = controller.get() }
        return this
    }

    private fun finish() {
        runCatching { vm.realtime?.close(); controller.pause().stop().destroy() }
        AppVisibilitySecurity.restoreContent()
    }

    fun waitFor(text: String, timeoutMillis: Long = 120_000) =
        rule.waitUntil(timeoutMillis) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** The node with this text, scrolled into view when it sits in a lazy list. */
    fun node(text: String): SemanticsNodeInteraction {
        waitFor(text)
        val scrollables = rule.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes()
        if (scrollables.isNotEmpty()) runCatching {
            rule.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text, substring = true))
        }
        return rule.onAllNodesWithText(text, substring = true)[0]
    }

    fun click(text: String) { node(text).performClick() }

    /** Waits until the backend stand-in holds this device's realtime socket, so what it pushes arrives. */
    fun waitForSocket() {
        val deviceId = state.currentDeviceId
        val sockets = Backend::class.java.getDeclaredField("sockets").apply { isAccessible = true }
        rule.waitUntil(30_000) { synchronized(Backend) { deviceId in (sockets.get(null) as Map<*, *>) } }
    }

    fun type(label: String, value: String) { node(label).performTextInput(value) }

    fun keypad(digits: String) {
        digits.forEach { rule.onNodeWithText(it.toString()).performClick() }
        rule.onNodeWithContentDescription("Готово").performClick()
    }

    /** First start: the PIN and the duress code on the lock setup keypad, then the entry screen. */
    fun setupLock(pin: String = PIN, duress: String = DURESS) {
        waitFor("Шаг 1 из 2")
        keypad(pin)
        waitFor("Шаг 2 из 2")
        keypad(duress)
        waitFor("Добро пожаловать")
    }

    /** Creates a new server from a Service QR and signs its owner in; ends on the chat list. */
    fun createServer(server: String = uniqueName("srv"), owner: String = "owner", password: String = PASSWORD): String {
        click("Создать организацию")
        type("Сканируйте QR Solsano", BackendStandIn.issueServiceToken())
        click("Сканировать QR")
        type("Имя сервера", server)
        type("Владелец", owner)
        type("Пароль владельца", password)
        click("Создать #server")
        rule.waitUntil(60_000) { state.loggedIn && state.sessionRestoreComplete && !state.loading }
        return server
    }

    companion object {
        const val PIN = "12345678"
        const val DURESS = "87654321"
        const val PASSWORD = "correct-horse-9"
        private val counter = AtomicInteger()
        private var previous: JobHarness? = null

        /** Server and user names differ per test, since one stand-in serves the whole run. */
        fun uniqueName(prefix: String) = "$prefix${System.nanoTime() % 1_000_000}${counter.incrementAndGet()}"
    }
}
