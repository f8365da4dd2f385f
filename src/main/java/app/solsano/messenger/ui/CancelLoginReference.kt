/*
 * Bound zero-argument function reference to cancelNewDeviceLogin, taking the view model as its
 * receiver.
 */
package app.solsano.messenger.ui

/**
 * Ссылка на AppViewModel.cancelNewDeviceLogin.
 */
internal class CancelLoginReference(
    private val receiver: AppViewModel,
) : Function0<Unit> {
    override fun invoke() {
        receiver.cancelNewDeviceLogin()
    }
}
