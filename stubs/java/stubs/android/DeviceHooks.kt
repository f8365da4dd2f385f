/*
 * Robolectric plugin (named in META-INF/services) that gives every application Robolectric sets
 * up, in tests and in the start command alike, the device parts Robolectric lacks: here the
 * AndroidKeyStore provider.
 */
package stubs.android

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

class DeviceHooks : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() = AndroidKeyStoreProvider.install()
}
