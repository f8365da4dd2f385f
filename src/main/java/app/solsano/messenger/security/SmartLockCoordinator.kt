/*
 * Runs Smart Lock: when the last started activity stops, the content is concealed at once and the
 * time is noted; when the app comes back after at least the seconds of the chosen policy
 * (SmartLockSettings), the PIN-bound keys are locked, a lock request is raised through
 * AppVisibilitySecurity and every attached lock handler is told, so the screens show the PIN
 * again. The composition that shows the app holds one and feeds it its activity's ON_START and
 * ON_STOP.
 */
package app.solsano.messenger.security

import android.content.Context
import android.os.SystemClock
import java.util.concurrent.CopyOnWriteArrayList

class SmartLockCoordinator(context: Context) {
    private val settings = SmartLockSettings(context)
    private val activities = AppActivityCounter()
    private val handlers = CopyOnWriteArrayList<() -> Unit>()
    /** Elapsed-realtime milliseconds at which the app went to the background; null while in front. */
    private var backgroundSince: Long? = null

    fun attachLockHandler(handler: () -> Unit) {
        handlers += handler
    }

    /** Takes Any, as the composition's cleanup holds the handler it attached. */
    fun detachLockHandler(handler: Any) {
        handlers.remove(handler)
    }

    @Synchronized
    fun onActivityStarted(activity: Any) {
        activities.onStarted(activity)
        val since = backgroundSince ?: return
        backgroundSince = null
        // elapsedRealtime keeps counting in deep sleep, so a wall-clock change cannot shorten the wait.
        if (SystemClock.elapsedRealtime() - since >= settings.current().seconds * 1000L) lockNow()
        AppVisibilitySecurity.restoreContent()
    }

    @Synchronized
    fun onActivityStopped(activity: Any) {
        if (activities.onStopped(activity)) {
            backgroundSince = SystemClock.elapsedRealtime()
            AppVisibilitySecurity.concealContent()
        }
    }

    fun lockNow() {
        PinBoundLocalKeys.lock()
        AppVisibilitySecurity.requireLock()
        handlers.forEach { it() }
    }
}
