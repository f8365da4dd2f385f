/*
 * Wraps an AppViewModel receiver as a no-argument function that calls its openSettings.
 */
package app.solsano.messenger.ui

// Bound reference to AppViewModel::openSettings.
internal class OpenSettingsReference(private val receiver: AppViewModel) : () -> Unit {
    override fun invoke() {
        receiver.openSettings()
    }
}
