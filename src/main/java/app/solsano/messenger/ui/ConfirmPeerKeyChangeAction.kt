/*
 * Wraps an AppViewModel as a zero-argument function. Calling it runs confirmPeerKeyChange on that
 * model.
 */
package app.solsano.messenger.ui

internal class ConfirmPeerKeyChangeAction(
    private val model: AppViewModel,
) : Function0<Unit> {
    override fun invoke() {
        model.confirmPeerKeyChange()
    }
}
