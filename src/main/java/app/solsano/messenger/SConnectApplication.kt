/*
 * The app's process entry. Before anything else starts, an interrupted emergency wipe or an
 * interrupted logout is carried through (both only erase, and a failure stops start-up), then
 * every activity start and stop is reported to Smart Lock, which conceals the content in the
 * background and asks for the PIN after the chosen time.
 */
package app.solsano.messenger

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.solsano.messenger.security.EmergencyWipeRecovery
import app.solsano.messenger.security.ExplicitLogoutRecovery
import app.solsano.messenger.security.SmartLockCoordinator

class SConnectApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        EmergencyWipeRecovery.enforceBeforeStartup(this)
        ExplicitLogoutRecovery.enforceBeforeStartup(this)
        val smartLock = SmartLockCoordinator.get(this)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) = smartLock.onActivityStarted(activity)
            override fun onActivityStopped(activity: Activity) = smartLock.onActivityStopped(activity)
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
