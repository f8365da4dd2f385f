/*
 * Bound zero-argument function reference to cancelNewDeviceLogin, taking the view model as its
 * receiver.
 */
package app.solsano.messenger.ui

/**
 * Ссылка на AppViewModel.cancelNewDeviceLogin.
 */
internal class CancelLoginReference(
    private val receiver: Any,
) : Function0<Unit> {

    /**
     * The receiver is stored as Any, so invoke has to cast it back before calling.
     */
    override fun invoke() {
        (receiver as AppViewModel).cancelNewDeviceLogin()
    }
}
