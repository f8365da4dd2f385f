/*
 * The start command: shows the app, started from its MainActivity under Robolectric, in a desktop
 * window until the window is closed. RobolectricTestRunner makes AWT headless as it loads, and AWT
 * keeps its first answer, so main asks first, then runs AppWindow through JUnitCore.
 * The system's own screens are answered with desktop dialogs; the activity stops while the window
 * is minimised (so Smart Lock sees the app go to the background) and starts again when restored.
 * Each -Dapp.user is one phone: its storage (the app's data directory and the keystore's keys) is
 * kept in the folder stubs.phone.dir (target/phones/NAME), so the same user's next run is the app's
 * restart and another user is another phone. The "install unknown apps" screen asks allow or deny.
 */
package stubs.android

import android.net.Uri
import android.os.Looper
import android.provider.Settings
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
import org.robolectric.annotation.experimental.LazyApplication
import java.awt.GraphicsEnvironment
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import java.nio.file.Files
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

// The application, and with it its data directory, is made in show(), after the phone's folder is linked in.
@LazyApplication(LazyApplication.LazyLoad.ON)
@RunWith(RobolectricTestRunner::class)
class AppWindow {
    @Test
    fun show() {
        // Robolectric makes the app's data directory (files, shared_prefs, databases) as
        // <package>-dataDir in its temporary folder unless it exists: here a link to the user's
        // folder, which outlives the run (Robolectric deletes the link alone at exit).
        System.getProperty("stubs.phone.dir")?.let { phone ->
            val data = File(phone, "data").apply { mkdirs() }.absoluteFile.toPath()
            Files.createSymbolicLink(RuntimeEnvironment.getTempDirectory().basePath.resolve("${R::class.java.packageName}-dataDir"), data)
        }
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
                    if (intent.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {
                        // The "install unknown apps" screen: allowed, the app may request installs from then on.
                        val allowed = JOptionPane.showConfirmDialog(
                            null, "Разрешить установку приложений из этого источника?\n${intent.data ?: ""}", "Система Android", JOptionPane.YES_NO_OPTION,
                        ) == JOptionPane.YES_OPTION
                        if (allowed) tasks.put { shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true) }
                    } else {
                        JOptionPane.showMessageDialog(null, "Android открыл бы системный экран:\n${intent.action}\n${intent.data ?: ""}", "Система Android", JOptionPane.INFORMATION_MESSAGE)
                    }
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
