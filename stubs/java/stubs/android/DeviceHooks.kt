/*
 * Robolectric plugin (named in META-INF/services) that gives every application Robolectric sets
 * up, in tests and in the start command alike, the device parts Robolectric lacks: the
 * AndroidKeyStore provider, and a speaker for MediaPlayer, which under Robolectric plays only
 * sources it was told about: here every source plays for one second. The system screens' answer
 * goes back to dismissing, so one test's answer never reaches the next.
 */
package stubs.android

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.shadows.ShadowMediaPlayer

class DeviceHooks : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        AndroidKeyStoreProvider.install()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        SystemScreens.answer = SystemScreens.dismiss
    }
}
