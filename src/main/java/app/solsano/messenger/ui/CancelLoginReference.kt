/*
 * Bound zero-argument function reference to cancelNewDeviceLogin, taking the view model as its
 * receiver.
 */
package app.solsano.messenger.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Ссылка на AppViewModel.cancelNewDeviceLogin.
 */
internal class CancelLoginReference(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    AppViewModel::class.java,
    "cancelNewDeviceLogin",
    "cancelNewDeviceLogin()V",
    0,
), Function0<Unit> {

    /**
     * The receiver is stored as Any, so invoke has to cast it back before calling.
     */
    override fun invoke() {
        (receiver as AppViewModel).cancelNewDeviceLogin()
    }
}
