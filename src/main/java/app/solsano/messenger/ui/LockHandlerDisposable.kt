/*
 * Effect cleanup: detaches handler from the coordinator when the disposable effect leaves
 * composition or its keys change.
 */
package app.solsano.messenger.ui

import androidx.compose.runtime.DisposableEffectResult

import app.solsano.messenger.security.SmartLockCoordinator

internal class LockHandlerDisposable(
    private val coordinator: SmartLockCoordinator,
    private val handler: Any
) : DisposableEffectResult {
    override fun dispose() {
        coordinator.detachLockHandler(handler)
    }
}
