/*
 * The app's process entry. Before any screen starts, an interrupted emergency wipe or an
 * interrupted logout is carried through: both only erase, and a failure stops start-up, so no
 * key that should be gone can be used. Smart Lock follows the activity's own lifecycle
 * (SConnectApp), so nothing else is registered here.
 */
package app.solsano.messenger

import android.app.Application
import app.solsano.messenger.security.EmergencyWipeRecovery
import app.solsano.messenger.security.ExplicitLogoutRecovery

class SConnectApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        EmergencyWipeRecovery.enforceBeforeStartup(this)
        ExplicitLogoutRecovery.enforceBeforeStartup(this)
    }
}
