/*
 * Wraps an AppViewModel receiver as a no-argument function that calls its openSettings.
 */
package app.solsano.messenger.ui

// Bound reference to AppViewModel::openSettings.
internal class OpenSettingsReference(private val receiver: Any) : () -> Unit {
    /**
     * A receiver that is not an AppViewModel throws ClassCastException here.
     */
    override fun invoke() {
        (receiver as AppViewModel).openSettings()
    }
}
