/*
 * J1/J2 start: MainActivity, created through the manifest's Application under Robolectric, shows
 * the lock setup as its first screen on a fresh install, with its lifecycle resumed. The device
 * speaks Russian (robolectric.properties), so the screen keeps the app's own Russian text.
 */
package app.solsano.messenger

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun firstStartShowsLockSetup() {
        assertEquals(SConnectApplication::class.java, RuntimeEnvironment.getApplication().javaClass)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        rule.setContent { activity.content!!() }
        rule.onNodeWithText("Шаг 1 из 2 · PIN для входа").assertExists()
    }
}
