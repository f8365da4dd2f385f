/*
 * The start command: shows the app, started from its MainActivity under Robolectric, in a desktop
 * window until the window is closed. RobolectricTestRunner makes AWT headless as it loads, and AWT
 * keeps its first answer, so main asks first, then runs AppWindow through JUnitCore.
 * The system's own screens are answered with desktop dialogs; the activity stops while the window
 * is minimised (so Smart Lock sees the app go to the background) and starts again when restored.
 * Each run is a fresh phone with its own data directory, so two runs at once are two users.
 */
package stubs.android

import android.net.Uri
import android.os.Looper
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.awt.ComposeWindow
import app.solsano.messenger.MainActivity
import app.solsano.messenger.R
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.GraphicsEnvironment
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.swing.JFileChooser
import javax.swing.JOptionPane
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import kotlin.system.exitProcess

object Launch {
    @JvmStatic
    fun main(args: Array<String>) {
        check(!GraphicsEnvironment.isHeadless()) { "No display: set DISPLAY" }
        val result = JUnitCore.runClasses(AppWindow::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
class AppWindow {
    @Test
    fun show() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        SystemScreens.answer = ::desktopAnswer
        // Window events come on the AWT thread; the activity is driven on Robolectric's main thread.
        val tasks = LinkedBlockingQueue<() -> Unit>()
        var open = true
        SwingUtilities.invokeLater {
            val window = ComposeWindow()
            window.title = activity.getString(R.string.app_name) + (System.getProperty("app.user")?.let { " — $it" } ?: "")
            window.setSize(420, 860)
            window.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
            window.setContent { activity.content!!() }
            window.addWindowListener(object : WindowAdapter() {
                override fun windowIconified(e: WindowEvent) { tasks.put { controller.pause().stop() } }
                override fun windowDeiconified(e: WindowEvent) { tasks.put { controller.start().resume() } }
                override fun windowClosed(e: WindowEvent) { tasks.put { open = false } }
            })
            window.isVisible = true
        }
        var last = System.nanoTime()
        while (open) {
            tasks.poll(10, TimeUnit.MILLISECONDS)?.invoke()
            // The main looper runs its due tasks, with the Android clock kept to the real one.
            val now = System.nanoTime()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last))
            last = now
            // Activities the app starts (installer, system settings) are the host's screens.
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { intent ->
                SwingUtilities.invokeLater {
                    JOptionPane.showMessageDialog(null, "Android открыл бы системный экран:\n${intent.action}\n${intent.data ?: ""}", "Система Android", JOptionPane.INFORMATION_MESSAGE)
                }
            }
        }
    }

    private fun desktopAnswer(contract: ActivityResultContract<*, *>, input: Any?): Any? = when (contract) {
        is ActivityResultContracts.RequestPermission -> JOptionPane.showConfirmDialog(
            null, "Разрешить приложению: $input?", "Разрешение Android", JOptionPane.YES_NO_OPTION,
        ) == JOptionPane.YES_OPTION
        is ActivityResultContracts.CreateDocument -> JFileChooser().also { it.selectedFile = File(input as String) }
            .takeIf { it.showSaveDialog(null) == JFileChooser.APPROVE_OPTION }?.selectedFile?.let(Uri::fromFile)
        else -> JFileChooser().takeIf { it.showOpenDialog(null) == JFileChooser.APPROVE_OPTION }?.selectedFile?.let(Uri::fromFile)
    }
}
