/*
 * The app's process entry. Before any screen starts, an interrupted emergency wipe or an
 * interrupted logout is carried through: both only erase, and a failure stops start-up, so no
 * key that should be gone can be used. The process keeps one Smart Lock, which each activity's
 * composition (SConnectApp) feeds with that activity's start and stop.
 */
package app.solsano.messenger

import android.app.Application
import app.solsano.messenger.security.EmergencyWipeRecovery
import app.solsano.messenger.security.ExplicitLogoutRecovery
import app.solsano.messenger.security.SmartLockCoordinator

class SConnectApplication : Application() {
    /** One for the process, so an activity that replaces another (a rotation, a restart) finds the background time and lifts the cover. */
    val smartLock by lazy { SmartLockCoordinator(this) }

    override fun onCreate() {
        super.onCreate()
        EmergencyWipeRecovery.enforceBeforeStartup(this)
        ExplicitLogoutRecovery.enforceBeforeStartup(this)
    }
}
