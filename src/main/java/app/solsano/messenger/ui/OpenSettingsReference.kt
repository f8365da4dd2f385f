/*
 * Wraps an AppViewModel receiver as a no-argument function that calls its openSettings.
 */
package app.solsano.messenger.ui

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to AppViewModel::openSettings.
private class OpenSettingsReference(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    AppViewModel::class.java,
    "openSettings",
    "openSettings()V",
    0
), () -> Unit {
    /**
     * A receiver that is not an AppViewModel throws ClassCastException here.
     */
    override fun invoke() {
        (receiver as AppViewModel).openSettings()
    }
}
